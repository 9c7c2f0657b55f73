package com.talvato.android.quinoa.lib.configuration;

import java.util.Map;

/**
 * A section of the config's GENERAL settings, which also hold flags and texts.
 */
public class GeneralConfigSection extends ConfigSection {

    public GeneralConfigSection(Map<String, ?> values) {
        super(values);
    }

    /**
     * Null when the key is missing.
     */
    public Boolean getBooleanValue(String key) {
        Object value = getValues().get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null ? Boolean.valueOf(value.toString()) : null;
    }

    /**
     * Null when the key is missing.
     */
    public String getStringValue(String key) {
        Object value = getValues().get(key);
        return value != null ? value.toString() : null;
    }
}
