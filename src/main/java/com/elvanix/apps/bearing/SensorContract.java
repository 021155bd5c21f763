/*
 * Declares the sensor abstractions: a SensorSource looks up a SensorInfo by type and registers a
 * SensorListener with a sampling period, and the listener receives SensorData carrying values and
 * accuracy.
 */
package com.elvanix.apps.bearing;

public abstract class SensorContract {
    public interface SensorInfo {
        public abstract int getType();
    }

    public interface SensorData {
        SensorInfo getSensor();

        float[] getValues();

        int getAccuracy();
    }

    public interface SensorSource {
        SensorInfo getSensor(int type);

        void register(SensorListener listener, SensorInfo sensor, int samplingPeriod);

        void unregister(SensorListener listener);
    }

    public interface SensorListener {
        void onAccuracyChanged(SensorInfo sensor, int accuracy);

        void onSensorChanged(SensorData data);
    }
}
