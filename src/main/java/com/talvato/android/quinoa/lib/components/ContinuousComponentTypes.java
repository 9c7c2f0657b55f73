package com.talvato.android.quinoa.lib.components;

/**
 * The components of the config's CONTINUOUS section, keyed by name.
 */
public enum ContinuousComponentTypes {
    ACTIVITY,
    BATTERY_EVENT;

    /**
     * @return the type with this name, or null when there is none
     */
    public static ContinuousComponentTypes getByName(String name) {
        for (ContinuousComponentTypes type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
