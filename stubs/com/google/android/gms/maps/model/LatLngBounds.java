// Stand-in for the Maps SDK's LatLngBounds: the south-west corner a and the north-east corner b.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng a;
    public final LatLng b;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.a = southwest;
        this.b = northeast;
    }
}
