/*
 * Groups waypoints into cells of one whole degree of latitude by one of longitude, kept in a
 * sorted map keyed by bucketKey. add files a waypoint that has an id under the cell of its
 * position; remove searches every bucket.
 */
package com.elvanix.apps.bearing;

import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class SpatialIndex {
	class Bucket extends LinkedList<Waypoint> { }
	class BucketMap extends TreeMap<Float, Bucket> { }
	
	private BucketMap buckets = null;

	/**
	 * For example, latitude 45 and longitude -73 give 135 + 107/1000 = 135.107.
	 */
	static Float bucketKey(int latitude, int longitude) {
	    // Format of key: integer part = latitude in degrees + 90; fraction part = (longitude in degrees + 180) / 1000.
	    return latitude + 90 + (longitude + 180) / 1000.0f;
	}

	public SpatialIndex() {
	}
	
	public void add(Waypoint waypoint) {
		if (waypoint.getId() != null) {
			BucketMap buckets = this.buckets;
			if (buckets == null) {
				buckets = this.buckets = new BucketMap();
			}
			
			// Positions are divided by 1e6, so they are read as millionths of a degree, and the
			// int cast truncates toward zero.
			Float key = bucketKey((int)(waypoint.getLatitude() / 1e6), (int)(waypoint.getLongitude() / 1e6));
			Bucket bucket = buckets.get(key);
			if (bucket == null) {
				bucket = new Bucket();
				buckets.put(key, bucket);
			}
			bucket.add(waypoint);
		}
	}

	public void remove(Waypoint waypoint) {
		assert waypoint != null;
		
		if (waypoint != null && buckets != null) {
			// Removes the waypoint from every bucket that holds it.
			int removedCount = 0;
			for (Map.Entry<Float, Bucket> entry : buckets.entrySet()) {
				removedCount = entry.getValue().remove(waypoint) ? removedCount + 1 : removedCount;
			}
		}
	}
}
