/*
 * Holds objects and settings shared across the whole application: the map holder, overlay, camera
 * controller, content view, view switcher and sensor source, plus the tracking flags, fit mode,
 * user data and last known location. Members are plain fields set and read through getters and
 * setters with no checks, so getters hand back the stored instances, and callers can change the
 * users list directly. By default both tracking flags are on and the fit mode is FULL_FIT.
 */
package com.elvanix.apps.bearing;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ViewSwitcher;

import com.elvanix.apps.bearing.Dataset.NodePath;

import java.util.ArrayList;

public class TrueBearing  extends Application {
	public enum FitMode {
		NO_FIT,
		FULL_FIT,
		CENTER_FIT,
		CENTER_NO_FIT
	}	
	
	private MapCameraController	cameraController	= null;
	private ViewSwitcher				viewSwitcher	= null;

	private MapHolder					mapState		= null;
	private View						contentView		= null;
	private LocationManager			locationManager= null;
	private SensorSource				sensorSource		= null;
	
	private boolean	tracking				= true;
	private boolean	orientationTracking 	= true;

	private Dataset		currentUser 			= new Dataset("User", "x");
	private NodePath			userLocation			= new NodePath();
	private ArrayList<Dataset> users		= new ArrayList<Dataset>();
	private PackageInfo 	packageInfo			= null;

	private NodePath			lastLocation		= new NodePath();
	
	private BearingOverlay overlay			= null; 
	
	private FitMode fitMode						= FitMode.FULL_FIT;
	
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;

	/**
	 * Looks up the default shared preferences of this application on each call instead of holding
	 * them.
	 */
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	/**
	 * Only stores the listener; this class does not register it anywhere.
	 */
	public void setPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		preferenceListener = listener;
	}
	
	public void setPackageInfo(PackageInfo i) {
		packageInfo = i;
	}	
	
	public void setContentView(View b) {
		contentView = b;
	}		
	
	public void setOverlay(BearingOverlay overlay) {
		this.overlay = overlay;
	}		
	
	public void setFitMode(FitMode mode) {
		fitMode = mode;
	}
	
	public void setMapState(MapHolder mapState) {
		this.mapState = mapState;
	}
	
	public void setUserLocation(NodePath loc) {
		userLocation = loc;
	}
	
	public void setCurrentUser(Dataset user) {
		currentUser = user;
	}
	
	public void setCameraController(MapCameraController controller) {
		cameraController = controller;
	}

	public void setSensorSource(SensorSource sensorSource) {
		this.sensorSource = sensorSource;
	}		
	
	public void setTracking(boolean b) {
		tracking = b;
	}

	public MapCameraController getCameraController() {
		return cameraController;
	}

	public void setOrientationTracking(boolean b) {
		orientationTracking = b;
	}	

	public void setLastLocation(NodePath loc) {
		lastLocation = loc;
	}	
	
	public BearingOverlay getOverlay() {
		return overlay;
	}		
	
	public MapHolder getMapState() {
		return mapState;
	}	

	public View getContentView() {
		return contentView;
	}	

	public SensorSource getSensorSource() {
		return sensorSource;
	}	

	public boolean isTracking() {
		return tracking;
	}	
	
	public boolean isOrientationTracking() {
		return orientationTracking;
	}

	/**
	 * Delegates to the overlay, so setOverlay must have been called first; true once
	 * BearingOverlay.setPosition has stored a position.
	 */
	public boolean hasPosition() {
		return overlay.getPosition() != null;
	}

	public Dataset getCurrentUser() {
		return currentUser;
	}

	public NodePath getUserLocation() {
		return userLocation;
	}
	
	/**
	 * Returns the live list, so callers' changes affect the shared state.
	 */
	public ArrayList<Dataset> getUsers() {
		return users;
	}

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public NodePath getLastLocation() {
		return lastLocation;
	}

	public FitMode getFitMode() {
		return fitMode;
	}		
}
