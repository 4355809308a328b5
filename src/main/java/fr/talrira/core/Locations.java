/*
 * Tracks the device's location through a single listener. start subscribes to the GPS and network
 * providers and seeds the last fix from their cached positions. Every later fix from either
 * provider replaces it and is posted on Events.GEOLOCATION. Readers either get the fix only when
 * it is recent enough, or fall back to a reference point read from the resources.
 */
package fr.talrira.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

/**
 * The device's location. LISTENER keeps the last fix from the location providers and posts each
 * new one on Events.GEOLOCATION.
 */
public enum Locations implements LocationListener {
    LISTENER;

    private volatile Location mLocation;

    /**
     * Listens to the GPS and network providers that the device has.
     */
    public void start(@NotNull Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (manager.getAllProviders().contains(provider)) {
                    // Asks for updates at most every 5000 ms and 5 m, delivered on the main
                    // looper, so onLocationChanged runs on the main thread.
                    manager.requestLocationUpdates(provider, 5000, 5, this, Looper.getMainLooper());
                    Location last = manager.getLastKnownLocation(provider);
                    // Keeps the newest of the providers' cached fixes, compared by time.
                    if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
                        mLocation = last;
                    }
                }
            } catch (SecurityException e) {
                Log.w("Talrira", "No permission for the " + provider + " location.", e);
            }
        }
    }

    /**
     * The last fix if it is at most maxAge milliseconds older than now, else null.
     */
    public Location getLocation(long now, long maxAge) {
        // Read once, so the age check and the return use the same fix. Example: now 10000, fix
        // time 4000 and maxAge 5000 give an age of 6000, so the result is null.
        Location location = mLocation;
        return location != null && now - location.getTime() <= maxAge ? location : null;
    }

    /**
     * The last fix, or the app's reference location while there is none.
     */
    public @NotNull Location getLocationOrOverride() {
        Location location = mLocation;
        if (location == null) {
            // A fresh Location is built on each call while there is no fix; the resource strings
            // must parse as doubles.
            location = new Location("override");
            location.setLatitude(Double.parseDouble(App.get().getString(R.string.override_latitude)));
            location.setLongitude(Double.parseDouble(App.get().getString(R.string.override_longitude)));
        }
        return location;
    }

    @Override
    public void onLocationChanged(@NotNull Location location) {
        // Not compared with the current fix: whatever either provider reports last wins.
        mLocation = location;
        Events.GEOLOCATION.post(new Event(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NotNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NotNull String provider) {
    }

    /**
     * "850 m" under a kilometre, else kilometres with one decimal, such as "1.5 km".
     */
    public static @NotNull String formatDistance(float meters) {
        // Example: 849.6 gives "850 m", and 999.6 gives "1000 m" because rounding happens after
        // the test. 1500 gives "1.5 km", and the default locale may print a comma instead of the
        // point.
        return meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
    }

    /**
     * A point on the earth, in degrees, kept as floats like the items' positions.
     */
    public static final class Coordinates {

        public final float latitude;
        public final float longitude;

        public Coordinates(double latitude, double longitude) {
            // Narrowed to float, which keeps about seven significant digits.
            this.latitude = (float) latitude;
            this.longitude = (float) longitude;
        }
    }

    /**
     * A new fix.
     */
    public static class Event implements Events.Event {

        public final Location location;

        public Event(@NotNull Location location) {
            this.location = location;
        }
    }
}
