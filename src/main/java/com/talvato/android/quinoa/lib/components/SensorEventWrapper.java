package com.talvato.android.quinoa.lib.components;

import android.hardware.SensorEvent;

/**
 * A copy of one sensor reading. Android reuses its SensorEvent objects, so the values are copied
 * while the event is delivered.
 */
public class SensorEventWrapper {

    private final float[] values;
    private final int accuracy;
    private final long sensorTimeInMillis;

    SensorEventWrapper(float[] values, int accuracy, long sensorTimeInMillis) {
        this.values = values;
        this.accuracy = accuracy;
        this.sensorTimeInMillis = sensorTimeInMillis;
    }

    public static SensorEventWrapper createSensorEventWrapper(SensorEvent sensorEvent,
                                                              SensorTimestampConverter timestampConverter) {
        return new SensorEventWrapper(sensorEvent.values.clone(), sensorEvent.accuracy,
                timestampConverter.convertNanosTimestampToMillis(sensorEvent.timestamp));
    }

    public float[] getValues() {
        return values;
    }

    public int getAccuracy() {
        return accuracy;
    }

    /**
     * Wall-clock milliseconds at which the sensor took the reading.
     */
    public long getSensorTimeInMillis() {
        return sensorTimeInMillis;
    }

    @Override
    public String toString() {
        return "SensorEventWrapper{" +
                "values=" + java.util.Arrays.toString(values) +
                ", accuracy=" + accuracy +
                ", sensorTimeInMillis=" + sensorTimeInMillis +
                '}';
    }
}
