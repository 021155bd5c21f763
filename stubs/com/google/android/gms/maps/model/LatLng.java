// Stand-in for the Maps SDK's LatLng: a position in degrees. a is the latitude, clamped to
// -90..90; b is the longitude, wrapped into -180..180.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.a = Math.max(-90.0, Math.min(90.0, latitude));
        if (longitude >= -180.0 && longitude < 180.0) {
            this.b = longitude;
        } else {
            this.b = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
    }
}
