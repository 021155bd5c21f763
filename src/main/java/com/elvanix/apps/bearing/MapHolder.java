/*
 * Wraps a map fragment and the map it yields, and holds back the caller's ready callback until the
 * map has arrived and the fragment's view has been laid out. Until onMapReady stores the map, the
 * methods that use it return null or false or do nothing.
 */
package com.elvanix.apps.bearing;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.f;

public class MapHolder {
	SupportMapFragment fragment;
	GoogleMap map = null;
	
	/**
	 * Holds the two readiness flags and the callback, which both listener interfaces share.
	 */
	abstract class MapReadyListener implements ViewTreeObserver.OnGlobalLayoutListener, OnMapReadyCallback {
		boolean callbackSent = false;
		boolean layoutDone = false;
		OnMapReadyCallback callback = null;
		
		protected MapReadyListener(OnMapReadyCallback callback) {
			this.callback = callback;
		}
	}

	public MapHolder(SupportMapFragment fragment, final OnMapReadyCallback callback) {
		this.fragment = fragment;

		// Must receive onGlobalLayout as well as onMapReady to read the
		// bounds for the map view. A flag indicates that the callback has
		// already been queued.
		MapReadyListener listener = new MapReadyListener(callback) {
			// Fires at most once, and only after layout is done and the map is stored, whichever
			// of the two events comes second.
			private void notifyIfReady() {
				if (!this.callbackSent &&
					this.layoutDone &&
					this.callback != null &&
					MapHolder.this.map != null) {
					this.callbackSent = true;
					this.callback.onMapReady(MapHolder.this.map);
				}
			}
			
		    @Override
		    public void onGlobalLayout() {
		    	// Both events lock the listener, so the flag checks and the callbackSent update
		    	// happen together.
		    	synchronized (this) {
		    		this.layoutDone = true;
		    		notifyIfReady();
		    	}
		    }

			@Override
			public void onMapReady(GoogleMap map) {
				synchronized (this) {
					MapHolder.this.map = map;
		    		notifyIfReady();
				}
			}
		};
		// The same listener object is registered for both the map event and the layout event.
		fragment.getMapAsync(listener);
		fragment.l().getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}
	
	/**
	 * Null until onMapReady has stored the map.
	 */
	public MapCameraController createCameraController() {
		if (map == null) {
			return null;
		} else {
			return new MapCameraController(map);
		}
	}
	
    public void fillVisibleFrame(Rect bounds) {
    	fragment.l().getWindowVisibleDisplayFrame(bounds);
    }
    
    public void setGesturesEnabled(boolean enable) {
    	if (map != null) {
    		map.a(enable);
    	}
    }

	public f getCameraPosition() {
		if (map != null) {
			return map.d();
		} else {
			return null;
		}
	}
	
	public void setSatelliteMode(boolean satellite) {
		if (map != null) {
			if (satellite) {
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			} else {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		}
	}
	
	public void invalidateMap() {
		fragment.l().invalidate();
	}

	public int getBottom() {
		return fragment.l().getBottom();
	}

	public GeoPoint getCenter() {
		if (map != null) {
			return new GeoPoint(map.a().a);
		} else {
			return null;
		}
	}

	public boolean isSatelliteOrHybrid() {
		boolean result = false;
		
		if (map != null) {
			int mapType = map.b();
			result = (mapType == GoogleMap.MAP_TYPE_HYBRID ||
						mapType == GoogleMap.MAP_TYPE_SATELLITE);
		}
		
		return result;
	}
}
