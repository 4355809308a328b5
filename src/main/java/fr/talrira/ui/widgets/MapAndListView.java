/*
 * Lays out either a single child that fills the view, or a list at index 0 with a map view at
 * index 1 over its top. When collapsed, the map fills a header band whose height comes from the
 * list and is capped at a third of the view's height; when expanded, it fills the whole view.
 * setMapExpanded records the state, hides or restores map buttons, reconfigures the map and
 * requests a layout. With animation on, onLayout moves the map's bottom edge over 300 ms, posting
 * a new layout every 50 ms; mExpanded and mAnimationStart are the state shared between the two
 * methods.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class MapAndListView extends AttachDetachFrameLayout {

    public MapAndListView(@NotNull Context context) {
        super(context);
        setChildrenDrawingOrderEnabled(true);
    }

    public MapAndListView(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public MapAndListView(@NotNull Context context, @NotNull AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setChildrenDrawingOrderEnabled(true);
    }
    
    /**
     * mAnimationStart holds a start time in milliseconds; 0 means no animation is running, so
     * onLayout places the map statically.
     */
    private boolean mExpanded = false;
    private long mAnimationStart = 0;
    /**
     * Each run triggers onLayout again, which recomputes the map's bottom edge for the next
     * animation frame.
     */
    private final Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int childCount = getChildCount();

        if (childCount == 1) {
            View child = getChildAt(0);
            assert child != null;

            child.layout(l, t, r, b);
            return;
        }

        if (childCount == 2) {
            AttachDetachListAdapterView list = (AttachDetachListAdapterView) getChildAt(0);
            assert list != null;
            View header = getChildAt(1);
            assert header != null;
            
            // The header band is capped at a third of the height; for example, a 900 px tall view
            // allows at most 300 px.
            int maxHeaderHeight = (b - t) / 3;
            
            // The height is passed to the list only when the bounds change, so the repeated
            // layouts during an animation do not reset it.
            if (changed)
                list.setHeaderHeight(maxHeaderHeight);

            list.layout(l, t, r, b);

            // Keeps the list's reported header size within [0, maxHeaderHeight]; with a max of
            // 300, a reported 450 becomes 300 and a negative value becomes 0.
            int headerSize = Math.min(maxHeaderHeight, Math.max(0, list.getHeaderSize(maxHeaderHeight)));
            
            if (mAnimationStart > 0) {
                // Animation progress over 300 ms, clamped to [0, 1]
                float p = Math.max(0, Math.min(1, (System.currentTimeMillis() - mAnimationStart) / 300.0f));
                // Interpolates between the band edge and the full bottom; with t=0,
                // headerSize=300, b=900 and p=0.5, the bottom is 300+300=600 whether expanding or
                // collapsing.
                final int bottom = mExpanded ?
                        (t + headerSize + Math.round((b - (t + headerSize)) * p)) :
                        (t + headerSize + Math.round((b - (t + headerSize)) * (1 - p)));
                header.layout(l, t, r, bottom);
                // Measures the map at exactly the animated size so its contents match the new
                // bounds in each frame.
                header.measure(
                        MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(bottom - t, MeasureSpec.EXACTLY)
                );

                // At full progress, resetting the start to 0 ends the animation and the map is
                // refitted to its final size; otherwise the next frame is scheduled.
                if (p == 1) {
                    mAnimationStart = 0;
                    ((MapViewV2) header).fitOnResize(false, true);
                } else {
                    postDelayed(mAnimationRunnable, 50);
                }
            } else {
                if (mExpanded) {
                    header.layout(l, t, r, b);
                } else {
                    header.measure(
                            MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(headerSize, MeasureSpec.EXACTLY)
                    );
                    // Marks the map for layout so that its own children are laid out again for the
                    // band size.
                    header.forceLayout();
                    header.layout(l, t, r, t + headerSize);
                }
            }
        }
    }

    /**
     * Records which map buttons were visible before collapsing, so that the expanding click
     * restores only those.
     */
    private boolean showButtonLayers = false;
    private boolean showButtonFullScreen = false;
    private boolean showButtonSelection = false;

    public void setMapExpanded(boolean expanded, boolean animate) {

        mExpanded = expanded;

        View mapBottomBar = findViewById(R.id.map_bottom_bar);
        if (mapBottomBar != null)
            mapBottomBar.setVisibility(expanded ? VISIBLE : GONE);

        int childCount = getChildCount();

        if (childCount > 1) {

            // When collapsing, each button's visibility is saved before it is hidden; an expand
            // call leaves them unchanged here.
            if (!expanded) {
                View layers = findViewById(R.id.layers);
                View fullscreen = findViewById(R.id.fullscreen);
                View selection = findViewById(R.id.selection);

                showButtonLayers = layers != null && layers.getVisibility() == VISIBLE;
                showButtonFullScreen = fullscreen != null && fullscreen.getVisibility() == VISIBLE;
                showButtonSelection = selection != null && selection.getVisibility() == VISIBLE;

                if (layers != null) layers.setVisibility(View.GONE);
                if (fullscreen != null) fullscreen.setVisibility(GONE);
                if (selection != null) selection.setVisibility(View.GONE);
            }

            // Assumes that the child at index 1 is the map.
            final MapViewV2 mapView = (MapViewV2) getChildAt(1);

            // A collapsed map zooms on resize, avoids real markers and is disabled; the selection
            // is cleared in both states.
            mapView.setZoomOnResize(!expanded);
            mapView.setForceNotUseRealMarkers(!expanded);

            mapView.setEnabled(expanded);
            mapView.deselectAll();

            // The listener is replaced on every call and keeps that call's expanded value: tapping
            // an expanded map clears the selection, while tapping a collapsed one expands it with
            // animation and restores the saved buttons.
            mapView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    if (expanded) {
                        mapView.deselectAll();
                    } else {
                        setMapExpanded(true, true);
                        View layers = findViewById(R.id.layers);
                        View fullscreen = findViewById(R.id.fullscreen);
                        View selection = findViewById(R.id.selection);

                        if (showButtonLayers) layers.setVisibility(VISIBLE);
                        if (showButtonFullScreen) fullscreen.setVisibility(VISIBLE);
                        if (showButtonSelection) selection.setVisibility(VISIBLE);
                    }
                }
            });

            if (animate) {
                // A non-zero start makes the next onLayout take the animated branch.
                mAnimationStart = System.currentTimeMillis();
            }

            requestLayout();
            mapView.fit(false, false);
        }
    }

    public boolean isMapExpanded() {
        return mExpanded;
    }
}
