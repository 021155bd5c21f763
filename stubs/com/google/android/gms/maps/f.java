// Stand-in for the Maps SDK's Projection, under the shrunk name the app calls: Web Mercator
// between positions and the map view's pixels, for the camera as it was when the projection was
// taken. World coordinates run from 0 to 1, west to east and north to south.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class f {
    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    f(LatLng target, float zoom, float tileSize, int width, int height) {
        this.centerX = worldX(target.b);
        this.centerY = worldY(target.a);
        this.worldSize = tileSize * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /** The screen point of a position. */
    public Point a(LatLng position) {
        double dx = worldX(position.b) - centerX;
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = worldY(position.a) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx * worldSize), (int) Math.round(height / 2.0 + dy * worldSize));
    }

    /** The position under a screen point. */
    public LatLng a(Point point) {
        double x = centerX + (point.x - width / 2.0) / worldSize;
        double y = centerY + (point.y - height / 2.0) / worldSize;
        return new LatLng(latitude(y), longitude(x));
    }
}
