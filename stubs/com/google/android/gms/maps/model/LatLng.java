package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' LatLng (play-services-maps is not served here): a point on the earth,
 * in degrees. See stubs/com/google/android/gms/maps/GoogleMap.java.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
