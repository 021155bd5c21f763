/*
 * Holds a waypoint's String id and its int latitude, longitude and elevation, stored under the
 * JSON keys id, lat, lon and ele. Constructors copy another waypoint, take raw values, or read
 * getMicroLat and getMicroLng from a GeoPoint, and getPosition builds a new GeoPoint from the
 * stored ints. equals and hashCode both use all four fields.
 */
package com.elvanix.apps.bearing;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

public class Waypoint {
	@SerializedName("id")
	@Since(1.0D)
	private String id = null;
	@SerializedName("lat")
	@Since(1.0D)
	private int latitude = 0;
	@SerializedName("lon")
	@Since(1.0D)
	private int longitude = 0;
	@SerializedName("ele")
	@Since(1.0D)
	private int elevation = 0;

	public Waypoint() {
	}

	public Waypoint(Waypoint other) {
		id = other.id;
		latitude = other.latitude;
		longitude = other.longitude;
		elevation = other.elevation;
	}

	public Waypoint(String id, int lat, int lon, int elevation) {
		this.id = id;
		latitude = lat;
		longitude = lon;
		this.elevation = elevation;
	}

	public Waypoint(String id, GeoPoint p, int elevation) {
		this.id = id;
		// With a null p, latitude and longitude stay at their default 0.
		if (p != null) {
			latitude = p.getMicroLat();
			longitude = p.getMicroLng();
		}

		this.elevation = elevation;
	}

	public String getId() {
		return id;
	}

	public void setId(String value) {
		id = value;
	}

	public int getLatitude() {
		return latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	public int getElevation() {
		return elevation;
	}

	public GeoPoint getPosition() {
		return new GeoPoint(latitude, longitude);
	}

	@Override
	public boolean equals(Object obj) {
		boolean res = true;
		if (obj != this) {
			// A null obj fails instanceof, so equals(null) returns false.
			if (!(obj instanceof Waypoint)) {
				res = false;
			} else {
				Waypoint that = (Waypoint) obj;
				res = latitude == that.getLatitude()
						&& longitude == that.getLongitude()
						&& elevation == that.getElevation();
				// A null id here matches only a null id on the other side.
				if (this.id != null) {
					res = res && this.id.equals(that.getId());
				} else {
					res = res && that.getId() == null;
				}
			}
		}

		return res;
	}

	/**
	 * Built from the same fields as equals, so equal waypoints share a hash.
	 */
	@Override
	public int hashCode() {
		return java.util.Objects.hash(id, latitude, longitude, elevation);
	}
}
