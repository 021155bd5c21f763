/*
 * Wraps a LatLng that can be built from degrees, an Android Location, or integer millionths of a
 * degree, and gives back integer millionths.
 */
package com.elvanix.apps.bearing;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GeoPoint {
    LatLng latLng;
    
    public GeoPoint(int latitude, int longitude) {
        this.latLng = new LatLng(latitude / 1e6, longitude / 1e6);
    }

    // Note: does not get altitude.
    public GeoPoint(Location location) {
        this.latLng = new LatLng(location.getLatitude(), location.getLongitude());
    }
    
    public GeoPoint(LatLng latLng) {
        this.latLng = latLng;
    }

    /**
     * The cast truncates toward zero, e.g. 1.2345679 gives 1234567.
     */
    public int getMicroLat() { return (int)(latLng.a * 1e6); }
    public int getMicroLng() { return (int)(latLng.b * 1e6); }
}
