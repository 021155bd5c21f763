package com.elvanix.apps.bearing;

import android.content.Context;
import android.hardware.SensorManager;

public class SensorProvider {
    private SensorProvider() {
    }

    /**
     * Each call wraps the context's sensor service in a new SensorSource.
     */
    public SensorSource createSensorSource(Context context, boolean noSensors) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return new SensorSource(manager);
    }

    /**
     * Created when the class loads; the private constructor leaves this as the only instance.
     */
    static SensorProvider INSTANCE = new SensorProvider();
}
