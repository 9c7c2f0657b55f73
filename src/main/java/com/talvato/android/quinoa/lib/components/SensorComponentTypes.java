package com.talvato.android.quinoa.lib.components;

/**
 * The components of the config's COMPONENTS section, keyed by name.
 */
public enum SensorComponentTypes {
    ACCELEROMETER,
    ACTIVITY,
    AMBIENT_TEMPERATURE,
    BAROMETER,
    BATTERY,
    BATTERY_EVENT,
    BLUETOOTH,
    GYROSCOPE,
    HEADPHONE_STATE,
    LIGHT,
    LINEAR_ACCELERATION,
    PROXIMITY,
    RELATIVE_HUMIDITY,
    ROTATION_VECTOR,
    SIGNIFICANT_MOTION,
    STEP_COUNTER,
    TEMPERATURE;

    /**
     * @return the type with this name, or null when there is none
     */
    public static SensorComponentTypes getByName(String name) {
        for (SensorComponentTypes type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
