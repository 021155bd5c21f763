package com.elvanix.apps.bearing;

import android.graphics.Point;

import com.google.android.gms.maps.f;

public class ProjectionUtils {
	// the reuse point is not used; a new point is always returned
	public static Point toScreenPoint(f projection, GeoPoint geo, Point reuse) {
		return projection.a(geo.latLng);
	}

	/**
	 * Wraps the projection's result for the point (x, y) in a new GeoPoint on every call.
	 */
	public static GeoPoint fromScreenPoint(f projection, int x, int y) {
		return new GeoPoint(projection.a(new Point(x, y)));
	}
}
