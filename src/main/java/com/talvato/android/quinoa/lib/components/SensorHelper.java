/*
 * Wraps the system SensorManager so components ask for a sensor by role and get back a
 * DeviceSensor that may be empty, instead of a bare Sensor that may be null. Listener registration
 * and trigger requests check availability first: for an absent sensor they return false or do
 * nothing, so callers need no null checks of their own. A null SensorManager makes every sensor
 * absent. The accelerometer builder relies on isAvailable to refuse building when the device lacks
 * the sensor.
 */
package com.talvato.android.quinoa.lib.components;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEventListener;
import android.os.Handler;

/**
 * The device's sensors as the components use them. Each getter returns a {@link DeviceSensor},
 * which says whether the device has that sensor at all.
 */
public class SensorHelper {

    private final SensorManager sensorManager;

    public SensorHelper(Context context) {
        // If the service lookup yields null, get reports every sensor as absent and the other
        // methods never reach the manager.
        this((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    public SensorHelper(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public DeviceSensor getAccelerometer() {
        return get(Sensor.TYPE_ACCELEROMETER);
    }

    public DeviceSensor getGyroscope() {
        return get(Sensor.TYPE_GYROSCOPE);
    }

    public DeviceSensor getLinearAcceleration() {
        return get(Sensor.TYPE_LINEAR_ACCELERATION);
    }

    public DeviceSensor getRotationVector() {
        return get(Sensor.TYPE_ROTATION_VECTOR);
    }

    public DeviceSensor getAmbientTemperature() {
        return get(Sensor.TYPE_AMBIENT_TEMPERATURE);
    }

    @SuppressWarnings("deprecation")
    public DeviceSensor getTemperature() {
        return get(Sensor.TYPE_TEMPERATURE);
    }

    public DeviceSensor getBarometer() {
        return get(Sensor.TYPE_PRESSURE);
    }

    public DeviceSensor getLight() {
        return get(Sensor.TYPE_LIGHT);
    }

    public DeviceSensor getProximity() {
        return get(Sensor.TYPE_PROXIMITY);
    }

    public DeviceSensor getRelativeHumidity() {
        return get(Sensor.TYPE_RELATIVE_HUMIDITY);
    }

    public DeviceSensor getStepCounter() {
        return get(Sensor.TYPE_STEP_COUNTER);
    }

    public DeviceSensor getSignificantMotion() {
        return get(Sensor.TYPE_SIGNIFICANT_MOTION);
    }

    /**
     * @return false when the device lacks the sensor or refused the listener
     */
    public boolean registerListener(SensorEventListener listener, DeviceSensor sensor, int rateUs,
                                    Handler handler) {
        // && stops early, so the manager is called only when the sensor exists. For example, on a
        // device without a gyroscope this returns false and registers nothing. A sensor can only
        // be available when sensorManager is non-null, because get builds an empty DeviceSensor
        // otherwise.
        return sensor.isAvailable()
                && sensorManager.registerListener(listener, sensor.getSensor(), rateUs, handler);
    }

    public void unregisterListener(SensorEventListener listener, DeviceSensor sensor) {
        // For an absent sensor there is nothing to pass to the manager, so the call is skipped.
        if (sensor.isAvailable()) {
            sensorManager.unregisterListener(listener, sensor.getSensor());
        }
    }

    public boolean requestTriggerSensor(TriggerEventListener listener, DeviceSensor sensor) {
        // Uses the same early stop as registerListener, for one-shot trigger sensors such as
        // significant motion.
        return sensor.isAvailable() && sensorManager.requestTriggerSensor(listener, sensor.getSensor());
    }

    public boolean cancelTriggerSensor(TriggerEventListener listener, DeviceSensor sensor) {
        // For an absent sensor this returns false without calling the manager.
        return sensor.isAvailable() && sensorManager.cancelTriggerSensor(listener, sensor.getSensor());
    }

    private DeviceSensor get(int type) {
        // Each call asks the manager again and wraps the result in a new object. getDefaultSensor
        // gives null when the device lacks that type, and null becomes an unavailable
        // DeviceSensor.
        return new DeviceSensor(sensorManager == null ? null : sensorManager.getDefaultSensor(type));
    }

    /**
     * One of the device's sensors, or the absence of it.
     */
    public static class DeviceSensor {
        /**
         * Null means the device has no such sensor, and isAvailable is the check callers use for
         * that.
         */
        private final Sensor sensor;

        DeviceSensor(Sensor sensor) {
            this.sensor = sensor;
        }

        public boolean isAvailable() {
            return sensor != null;
        }

        /**
         * @return the Android sensor, null when the device has none
         */
        public Sensor getSensor() {
            return sensor;
        }

        @Override
        public String toString() {
            return "DeviceSensor{" + sensor + '}';
        }
    }
}
