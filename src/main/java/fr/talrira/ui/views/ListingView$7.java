package fr.talrira.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ImageView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.MapAndListView;

/**
 * Binds the buttons of a listing's map: the centre button (ListingView$7$1), fit to the markers
 * (this class) and fit to the markers and the user (ListingView$7$3). With no marker, the fit
 * buttons and the pager are hidden.
 */
class ListingView$7 extends DataSetObserver implements View.OnClickListener {
    final ListingView listingView;
    final Context context;
    final AbstractFullMapView<?> mapView;
    final ListingView.MapAdapter mapAdapter;
    final boolean aroundMe;
    final ImageView centerMap;

    ListingView$7(ListingView listingView, Context context, AbstractFullMapView<?> mapView, ListingView.MapAdapter mapAdapter, boolean aroundMe) {
        this.listingView = listingView;
        this.context = context;
        this.mapView = mapView;
        this.mapAdapter = mapAdapter;
        this.aroundMe = aroundMe;
        this.centerMap = (ImageView) mapView.findViewById(R.id.map_center);
        centerMap.setOnClickListener(new ListingView$7$1(this));
        mapView.findViewById(R.id.map_fit_to_pins).setOnClickListener(this);
        mapView.findViewById(R.id.map_fit_to_pins_and_location).setOnClickListener(new ListingView$7$3(this));
        onChanged();
    }

    @Override
    public void onChanged() {
        View fitMapToPins = mapView.findViewById(R.id.map_fit_to_pins);
        View fitMapToPinsAndLocation = mapView.findViewById(R.id.map_fit_to_pins_and_location);
        View mapPager = mapView.findViewById(R.id.map_pager);
        boolean markers = mapAdapter.getCount() > 0;
        fitMapToPins.setVisibility(markers ? View.VISIBLE : View.GONE);
        fitMapToPinsAndLocation.setVisibility(markers ? View.VISIBLE : View.GONE);
        // The pager shows only while the map is expanded (ListingView$3), and only with markers.
        if (!markers) {
            mapPager.setVisibility(View.GONE);
        } else if (mapPager.getVisibility() == View.GONE) {
            mapPager.setVisibility(((MapAndListView) mapView.getParent()).isMapExpanded() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Fit to the markers: auto-centring stops.
     */
    @Override
    public void onClick(@NotNull View v) {
        mapView.setAutoCenterOnMyLocation(false);
        centerMap.setImageResource(R.drawable.ic_gps_center);
        listingView.zoomMapToFitData(mapView, false, true, aroundMe, true);
    }
}
