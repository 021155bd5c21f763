package com.elvanix.apps.bearing;

/**
 * Has no members of its own; it only groups the sensor interfaces below.
 */
public abstract class SensorContract {
    public interface SensorReading {
        public abstract int getValue();
    }

    public interface SensorData {
        SensorReading getReading();

        float[] getValues();

        int getCount();
    }

    public interface SensorSource {
        SensorReading getSensor(int type);

        /**
         * The sensor passed here is meant to come from getSensor on the same source.
         */
        void register(SensorListener listener, SensorReading sensor, int samplingPeriod);

        void addListener(SensorListener listener);
    }

    public interface SensorListener {
        void onSensorChanged(SensorReading reading, int accuracy);

        void onAccuracyChanged(SensorData data);
    }
}
