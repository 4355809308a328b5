package fr.talrira.ui.views;

import android.location.LocationManager;
import android.view.View;
import android.widget.Toast;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

class ListingView$7$1 implements View.OnClickListener {
    final ListingView$7 parent;

    ListingView$7$1(ListingView$7 parent) {
        this.parent = parent;
    }

    /**
     * Toggles auto-centering and swaps the icon to match. The GPS warning appears only when
     * turning it on with no known location and the location service missing or the GPS provider
     * disabled.
     */
    public void onClick(@NotNull View v) {
        boolean auto = !this.parent.mapView.isAutoCenterOnMyLocation();
        this.parent.mapView.setAutoCenterOnMyLocation(auto);
        this.parent.centerMap.setImageResource(auto ? R.drawable.ic_gps_centered : R.drawable.ic_gps_center);
        if (auto && this.parent.mapView.getMyLocation() == null) {
            LocationManager manager = (LocationManager) this.parent.context.getSystemService("location");
            if (manager == null || !manager.isProviderEnabled("gps")) {
                Toast.makeText(this.parent.context, R.string.gps_required, Toast.LENGTH_LONG).show();
            }
        }

    }
}
