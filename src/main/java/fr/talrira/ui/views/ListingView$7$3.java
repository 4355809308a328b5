package fr.talrira.ui.views;

import android.location.LocationManager;
import android.view.View;
import android.widget.Toast;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

class ListingView$7$3 implements View.OnClickListener {
    final ListingView$7 parent;

    ListingView$7$3(ListingView$7 parent) {
        this.parent = parent;
    }

    /**
     * Fitting the map to the data cancels auto-centering, and the icon is reset to match. It warns
     * about GPS only when there is no known location and the GPS provider is off or unavailable.
     */
    public void onClick(@NotNull View v) {
        this.parent.mapView.setAutoCenterOnMyLocation(false);
        this.parent.centerMap.setImageResource(R.drawable.ic_gps_center);
        this.parent.listingView.zoomMapToFitData(this.parent.mapView, true, true, this.parent.aroundMe, true);
        if (this.parent.mapView.getMyLocation() == null) {
            LocationManager manager = (LocationManager) this.parent.context.getSystemService("location");
            if (manager == null || !manager.isProviderEnabled("gps")) {
                Toast.makeText(this.parent.context, R.string.gps_required, Toast.LENGTH_LONG).show();
            }
        }

    }
}
