// Stand-in for the Maps SDK's CameraUpdateFactory, under the shrunk names the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class b {
    private b() {
    }

    /** Moves the camera to the point and keeps the zoom. */
    public static a_2 a(final LatLng target) {
        return new a_2() {
            @Override
            void applyTo(GoogleMap map) {
                map.moveCamera(target, map.getZoom());
            }
        };
    }

    /** Moves the camera to the point at the zoom. */
    public static a_2 a(final LatLng target, final float zoom) {
        return new a_2() {
            @Override
            void applyTo(GoogleMap map) {
                map.moveCamera(target, zoom);
            }
        };
    }

    /** Centres the bounds and takes the largest zoom that shows them inside the padding. */
    public static a_2 a(final LatLngBounds bounds, final int padding) {
        return new a_2() {
            @Override
            void applyTo(GoogleMap map) {
                double west = f.worldX(bounds.a.b);
                double east = f.worldX(bounds.b.b);
                if (east < west) {
                    east += 1.0;
                }
                double north = f.worldY(bounds.b.a);
                double south = f.worldY(bounds.a.a);
                LatLng center = new LatLng(f.latitude((north + south) / 2), f.longitude((west + east) / 2));

                float zoom = map.getZoom();
                double width = map.getWidth() - 2 * padding;
                double height = map.getHeight() - 2 * padding;
                if (width > 0 && height > 0 && (east > west || south > north)) {
                    double scale = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12));
                    zoom = (float) (Math.log(scale / map.getTileSize()) / Math.log(2));
                }
                map.moveCamera(center, zoom);
            }
        };
    }

    /** Zooms in one level. */
    public static a_2 a() {
        return new a_2() {
            @Override
            void applyTo(GoogleMap map) {
                map.moveCamera(map.a().a, map.getZoom() + 1);
            }
        };
    }
}
