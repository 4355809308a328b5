/*
 * Feeds every touch to a pinch detector and a gesture detector that both edit one matrix, kept in
 * the shared fields together with its zoom factor. The first gesture switches the view to matrix
 * scaling, and a double tap returns it to CENTER_INSIDE. The attach and detach callbacks are
 * passed on as two abstract hooks.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import fr.talrira.core.NotNull;

/**
 * Image view that tells its subclass when it is attached to or detached from a window, and that
 * the user zooms by pinching and pans by dragging once zoomed; a double tap resets the zoom.
 */
public abstract class AttachDetachZoomImageView extends ImageView {

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private final Matrix mMatrix = new Matrix();
    /**
     * This always stays between 1 and 4, where 1 is the unzoomed picture.
     */
    private float mZoom = 1f;

    public AttachDetachZoomImageView(@NotNull final Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(@NotNull ScaleGestureDetector detector) {
                // The new zoom is clamped to [1, 4], and the step is worked out again from it. At
                // zoom 3.5, a pinch of 1.5 would give 5.25; that is clamped to 4, so the picture
                // scales by 4/3.5 ≈ 1.14.
                final float factor = Math.max(1f, Math.min(4f, mZoom * detector.getScaleFactor())) / mZoom;
                mZoom *= factor;
                matrix().postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, @NotNull MotionEvent e2, float dx, float dy) {
                if (mZoom > 1f) {
                    // Scroll distances are the previous position minus the current one, so
                    // negating them moves the picture with the finger.
                    matrix().postTranslate(-dx, -dy);
                    setImageMatrix(mMatrix);
                }
                // While unzoomed, drags are not handled here.
                return mZoom > 1f;
            }

            @Override
            public boolean onDoubleTap(@NotNull MotionEvent e) {
                mZoom = 1f;
                // Leaving MATRIX makes the next gesture start again from the matrix that this
                // scale type computes.
                setScaleType(ScaleType.CENTER_INSIDE);
                return true;
            }
        });
    }

    /**
     * The matrix that the gestures change, starting from what the scale type shows.
     */
    private Matrix matrix() {
        if (getScaleType() != ScaleType.MATRIX) {
            // Copying what is on screen first makes the first pinch or drag start from the
            // displayed picture rather than from an identity matrix.
            mMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        return mMatrix;
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // A zoomed picture keeps the drags that would otherwise turn the pager's page.
        getParent().requestDisallowInterceptTouchEvent(mZoom > 1f || event.getPointerCount() > 1);
        // Taking every event keeps the rest of each gesture coming to this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        onDetached();
        super.onDetachedFromWindow();
    }

    protected abstract void onAttached();

    protected abstract void onDetached();
}
