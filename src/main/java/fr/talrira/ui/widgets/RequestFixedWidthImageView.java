/*
 * Loads a web bitmap through Version.CURRENT.requestWebBitmap and shows it when the matching
 * Requests.BitmapEvent arrives on the Events.IMAGE bus, optionally fading it in and then telling a
 * one-shot callback. The view is registered on the bus only while a request is pending, and keeps
 * that request's id to tell its result from others'; cancel() drops both. onMeasure keeps the
 * width given by the layout and derives the height from the drawable's aspect ratio.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;

/**
 * An image view that loads its bitmap from a URL through Version.requestWebBitmap. Its width is
 * fixed by its layout; its height follows the bitmap's proportions.
 */
public class RequestFixedWidthImageView extends ImageView {

    /**
     * Told on the main thread when a load ends, after the bitmap is shown.
     */
    public interface Callback {
        void onAsyncBitmapDone(boolean success);
    }

    /**
     * Id of the pending request, 0 when there is none; the event handler ignores every event while
     * it is 0.
     */
    private int mRequestId = 0;
    private Callback mCallback = null;
    private int mFadeMillis = 0;

    public RequestFixedWidthImageView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the bitmap at the size of this view, scaled to fit in it or, with crop, to fill it.
     */
    public void setBitmapAsync(String url, boolean crop) {
        setBitmapAsync(url, crop, this, null, 0);
    }

    /**
     * Loads the bitmap at the measured size of sizeView (as it is while that size is unknown),
     * scaled to fit in it or, with crop, to fill it, and fades it in over fadeMillis. A load
     * replaces the one still pending.
     */
    public void setBitmapAsync(String url, boolean crop, @NotNull View sizeView, Callback callback, int fadeMillis) {
        cancel();
        mCallback = callback;
        mFadeMillis = fadeMillis;
        if (url == null) {
            // A null URL fails at once through the callback, with no request and no bus
            // registration.
            done(false);
            return;
        }
        Events.IMAGE.register(this);
        mRequestId = Version.CURRENT.requestWebBitmap(url, sizeView.getMeasuredWidth(), sizeView.getMeasuredHeight(), crop);
    }

    private void cancel() {
        if (mRequestId != 0) {
            Version.CURRENT.cancelRequest(mRequestId);
            mRequestId = 0;
        }
        Events.IMAGE.unregister(this);
    }

    private void done(boolean success) {
        // Cleared before the call so it fires once per load, and a new load started from inside
        // the callback keeps its own callback.
        final Callback callback = mCallback;
        mCallback = null;
        if (callback != null) {
            callback.onAsyncBitmapDone(success);
        }
    }

    public void onEventMainThread(@NotNull Requests.BitmapEvent event) {
        // The image bus is shared by every view: other requests are not ours.
        if (event.requestId == mRequestId && mRequestId != 0) {
            cancel();
            // A failed load leaves the current image as it was and only reports false.
            if (event.success) {
                setImageBitmap(event.bitmap);
                if (mFadeMillis > 0) {
                    final AlphaAnimation fade = new AlphaAnimation(0, 1);
                    fade.setDuration(mFadeMillis);
                    startAnimation(fade);
                }
            }
            done(event.success);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable drawable = getDrawable();
        // The ratio rule applies only when there is a drawable with a known width, the width spec
        // is bounded and the height is not fixed; otherwise ImageView measures as usual.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // A 400 px width and a 200×100 drawable give a height of 200, which an AT_MOST bound may
        // then lower.
        int height = Math.round(width * drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth());
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }
}
