package com.talvato.android.quinoa.lib.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * One section of the config: its settings by key. Values come from the server's JSON, so a number
 * may arrive as a Double or as text.
 */
public class ConfigSection {

    private final Map<String, Object> values;

    public ConfigSection(Map<String, ?> values) {
        this.values = values != null ? new HashMap<String, Object>(values) : new HashMap<String, Object>();
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Null when the key is missing or its value is not a number.
     */
    public Long getLongValue(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return (long) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return values.equals(((ConfigSection) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
