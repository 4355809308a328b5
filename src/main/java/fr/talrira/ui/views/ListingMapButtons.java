/*
 * Keeps the map's button row in step with the marker adapter and holds the three button handlers.
 * They share the map view, its centre icon and the around-me flag through this object. The object
 * is registered as an observer on the marker adapter, and the constructor calls onChanged once so
 * the buttons match the markers already present. The centre toggle and the two fit buttons keep
 * the centre icon in step with the map's auto-centre flag, and every fit turns auto-centring off.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.MapAndListView;

/**
 * Binds the buttons of a listing's map: the centre button (CenterListener), fit to the markers
 * (this class) and fit to the markers and the user (FitToPinsAndLocationListener). With no
 * marker, the fit buttons and the pager are hidden.
 */
class ListingMapButtons extends DataSetObserver implements View.OnClickListener {
    final ListingView listingView;
    final Context context;
    final AbstractFullMapView<?> mapView;
    final ListingView.MapAdapter mapAdapter;
    /**
     * Passed to every fit so that an around-me listing always includes the user's position.
     */
    final boolean aroundMe;
    final ImageView centerMap;

    ListingMapButtons(ListingView listingView, Context context, AbstractFullMapView<?> mapView, ListingView.MapAdapter mapAdapter, boolean aroundMe) {
        this.listingView = listingView;
        this.context = context;
        this.mapView = mapView;
        this.mapAdapter = mapAdapter;
        this.aroundMe = aroundMe;
        // The centre button's icon is changed by all three handlers, so it is looked up once and
        // kept.
        this.centerMap = mapView.findViewById(R.id.map_center);
        centerMap.setOnClickListener(new CenterListener(this));
        mapView.findViewById(R.id.map_fit_to_pins).setOnClickListener(this);
        mapView.findViewById(R.id.map_fit_to_pins_and_location).setOnClickListener(new FitToPinsAndLocationListener(this));
        // Runs once straight away, because the adapter may already hold markers before any change
        // is reported.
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
        // The pager shows only while the map is expanded (ListingView.ListingMapAndListView), and
        // only with markers.
        if (!markers) {
            mapPager.setVisibility(View.GONE);
        } else if (mapPager.getVisibility() == View.GONE) {
            // Relies on the map view's parent being a MapAndListView, as ListingView adds it to
            // one.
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
        // The fit leaves out the user's position unless the listing is around-me, and is animated
        // and forced, so it runs even though auto-centring was on a moment ago.
        listingView.zoomMapToFitData(mapView, false, true, aroundMe, true);
    }

    static class CenterListener implements View.OnClickListener {
        final ListingMapButtons parent;

        CenterListener(ListingMapButtons parent) {
            this.parent = parent;
        }

        /**
         * Toggles auto-centering and swaps the icon to match. The GPS warning appears only when
         * turning it on with no known location and the location service missing or the GPS provider
         * disabled.
         */
        public void onClick(@NotNull View v) {
            // The new state is the inverse of the map's own flag, so the icon never drifts from
            // what the map does.
            boolean auto = !parent.mapView.isAutoCenterOnMyLocation();
            parent.mapView.setAutoCenterOnMyLocation(auto);
            // The centred icon marks auto-centring on, and the plain centre icon marks it off, the
            // same icon the fit buttons set.
            parent.centerMap.setImageResource(auto ? R.drawable.ic_gps_centered : R.drawable.ic_gps_center);
            if (auto && parent.mapView.getMyLocation() == null) {
                LocationManager manager = (LocationManager) parent.context.getSystemService(Context.LOCATION_SERVICE);
                if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(parent.context, R.string.gps_required, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    static class FitToPinsAndLocationListener implements View.OnClickListener {
        final ListingMapButtons parent;

        FitToPinsAndLocationListener(ListingMapButtons parent) {
            this.parent = parent;
        }

        /**
         * Fitting the map to the data cancels auto-centering, and the icon is reset to match. It warns
         * about GPS only when there is no known location and the GPS provider is off or unavailable.
         */
        public void onClick(@NotNull View v) {
            // Auto-centring is switched off before the fit so the map does not move back to the
            // user straight away.
            parent.mapView.setAutoCenterOnMyLocation(false);
            parent.centerMap.setImageResource(R.drawable.ic_gps_center);
            // Unlike the plain fit button, this one asks for the user's position to be included as
            // well.
            parent.listingView.zoomMapToFitData(parent.mapView, true, true, parent.aroundMe, true);
            if (parent.mapView.getMyLocation() == null) {
                LocationManager manager = (LocationManager) parent.context.getSystemService(Context.LOCATION_SERVICE);
                // A null location manager is treated the same as a disabled GPS provider.
                if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(parent.context, R.string.gps_required, Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
