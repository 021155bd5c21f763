// Stand-in for the Maps SDK's CameraPosition: a is the point the camera looks at.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng a;

    public CameraPosition(LatLng target) {
        this.a = target;
    }
}
