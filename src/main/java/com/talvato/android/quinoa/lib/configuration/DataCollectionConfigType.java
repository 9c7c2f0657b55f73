package com.talvato.android.quinoa.lib.configuration;

/**
 * The sections of the config's DATA_COLLECTION settings.
 */
public enum DataCollectionConfigType {
    LOCATION,
    VISIT;

    /**
     * Null when the name is unknown.
     */
    public static DataCollectionConfigType getByName(String name) {
        for (DataCollectionConfigType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
