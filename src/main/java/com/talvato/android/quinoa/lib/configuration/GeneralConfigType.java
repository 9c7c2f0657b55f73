package com.talvato.android.quinoa.lib.configuration;

/**
 * The sections of the config's GENERAL settings.
 */
public enum GeneralConfigType {
    EVENT_UPLOAD,
    VISIT_DETECTOR,
    ERROR_UPLOADING,
    HEARTBEAT,
    NOTIFICATION;

    /**
     * Null when the name is unknown.
     */
    public static GeneralConfigType getByName(String name) {
        for (GeneralConfigType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
