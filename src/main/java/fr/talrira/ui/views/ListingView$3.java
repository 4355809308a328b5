package fr.talrira.ui.views;

import android.content.Context;
import android.widget.TextView;

import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.MapAndListView;

class ListingView$3 extends MapAndListView {
    final ListingView listingView;
    final TextView tv;

    ListingView$3(ListingView listingView, Context context, TextView view) {
        super(context);
        this.listingView = listingView;
        this.tv = view;
    }

    /**
     * The child at index 1 is taken as the map. The text view is hidden (GONE) when empty, and the
     * map's filter-bar placeholder gets the same visibility.
     */
    public void setMapExpanded(boolean expanded, boolean animate) {
        super.setMapExpanded(expanded, animate);
        AbstractFullMapView<?> mapView = (AbstractFullMapView) this.getChildAt(1);
        if (mapView != null) {
            mapView.onMapExpanded(expanded);
        }

        if (this.tv != null) {
            int visibility = this.tv.getText().length() == 0 ? 8 : 0;
            this.tv.setVisibility(visibility);
            if (mapView != null) {
                mapView.setVisibilityFilterBarPlaceholder(visibility);
            }
        }

        CenteredViewPager mapPager = (CenteredViewPager) findViewById(R.id.map_pager);
        if (mapPager != null) {
            // Shown only when expanded. INVISIBLE (4) hides it but keeps its layout space.
            mapPager.setVisibility(expanded ? 0 : 4);
        }

    }
}
