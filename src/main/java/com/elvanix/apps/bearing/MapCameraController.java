/*
 * Routes every camera move on the held map through animateCamera, which attaches a callback
 * listener only when cb is non-null. Each move method builds an a_2 value with b and hands it
 * over, while animateAroundCenter first derives a bounds box from two spans around the map's
 * current center. The map field, set once in the constructor, is the only shared state.
 */
package com.elvanix.apps.bearing;

import com.google.android.gms.maps.a_2;
import com.google.android.gms.maps.b;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapCameraController {
    GoogleMap map;

    public MapCameraController(GoogleMap map) {
        this.map = map;
    }

    public interface CameraReturnCallbackHandler {
        void onCameraReturn();
    }

    public void animateAroundCenter(int latSpan, int lngSpan, CameraReturnCallbackHandler cb) {
        // spans are in microdegrees; half of each span lies on either side of the center
        double halfLatSpan = latSpan / 2E6;
        double halfLngSpan = lngSpan / 2E6;
        LatLng center = map.a().a;

        LatLng southWest = new LatLng(center.a - halfLatSpan, center.b - halfLngSpan);
        LatLng northEast = new LatLng(center.a + halfLatSpan, center.b + halfLngSpan);
        a_2 cu = b.a(new LatLngBounds(southWest, northEast), 0);

        animateCamera(cu, cb);
    }

    public void moveToZoomed(GeoPoint target, float zoom, CameraReturnCallbackHandler cb) {
        animateCamera(b.a(target.latLng, zoom), cb);
    }

    public void moveTo(GeoPoint target, CameraReturnCallbackHandler cb) {
        animateCamera(b.a(target.latLng), cb);
    }

    public void resetCamera(CameraReturnCallbackHandler cb) {
        animateCamera(b.a(), cb);
    }

    public void animateCamera(a_2 cu, CameraReturnCallbackHandler cb) {
        // A null cb takes the one-argument call, so no listener object is created.
        if (cb != null) {
            // Only a() forwards to cb.onCameraReturn; b() is empty, so cb is not called on that path.
            map.a(cu, new GoogleMap.a() {
                @Override
                public void a() {
                    cb.onCameraReturn();
                }

                @Override
                public void b() {
                }
            });
        } else {
            map.a(cu);
        }
    }
}
