/*
 * Adapts the Android SensorManager to SensorContract. Framework sensors and events are wrapped in
 * SensorInfo and SensorEventData, and a single ListenerAdapter forwards callbacks to the
 * contract's listener. getSensor wraps the default sensor of a type, register hands that wrapped
 * sensor back to the manager, and unregister removes the current adapter from all of its sensors
 * at once.
 */
package com.elvanix.apps.bearing;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorSource implements SensorContract.SensorSource {
	public class SensorEventData implements SensorContract.SensorData {
		SensorEvent event;

		public SensorEventData(SensorEvent event) {
			this.event = event;
		}
		
		@Override
		public int getAccuracy() {
			return this.event.accuracy;
		}

		@Override
		public SensorContract.SensorInfo getSensor() {
			return new SensorInfo(event.sensor);
		}

		@Override
		public float[] getValues() {
			return this.event.values;
		}
	}
	
	public class SensorInfo implements SensorContract.SensorInfo {
		private Sensor sensor;

		public SensorInfo(Sensor sensor) {
			this.sensor = sensor;
		}
		
		protected Sensor getSensor() {
			return this.sensor;
		}
		
		@Override
		public int getType() {
			// Stays 0 when there is no sensor, as when getDefaultSensor found none of that type.
			int result = 0;
			
			if (this.sensor != null) {
				result = sensor.getType();
			}
			
			return result;
		}
	}

	/**
	 * The adapter currently registered with the manager; null before the first register and after
	 * unregister.
	 */
	ListenerAdapter listener;
	SensorManager sensorManager;

	/**
	 * Hands the framework's accuracy changes and readings on to the contract's listener.
	 */
	class ListenerAdapter implements SensorEventListener {
		SensorContract.SensorListener callback;

		public ListenerAdapter(SensorContract.SensorListener callback) {
			this.callback = callback;
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			SensorInfo sensorInfo = new SensorInfo(sensor);
			this.callback.onAccuracyChanged(sensorInfo, accuracy);
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			SensorEventData sensorData = new SensorEventData(event);
			this.callback.onSensorChanged(sensorData);
		}
	}

	public SensorSource(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
	}

	@Override
	public SensorContract.SensorInfo getSensor(int sensorType) {
		return new SensorInfo(sensorManager.getDefaultSensor(sensorType));
	}

	@Override
	public void unregister(SensorContract.SensorListener callback) {
		// Unregisters the stored adapter from every sensor; the callback argument is not
		// consulted.
		sensorManager.unregisterListener(this.listener);
		this.listener = null;
	}

	/**
	 * One adapter is kept and reused for the same callback, so every sensor registered through it
	 * is unregistered together by unregister. The sensor must come from getSensor, or the cast
	 * throws ClassCastException.
	 */
	@Override
	public void register(SensorContract.SensorListener callback, SensorContract.SensorInfo sensor, int samplingPeriodUs) {
		// A different callback gets a new adapter, which replaces the stored one.
		if (this.listener == null || this.listener.callback != callback) {
			this.listener = new ListenerAdapter(callback);
		}
		SensorInfo sensorInfo = (SensorInfo)sensor;
		sensorManager.registerListener(this.listener, sensorInfo.getSensor(), samplingPeriodUs);
	}
}
