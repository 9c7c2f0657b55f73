package com.talvato.android.quinoa.lib.configuration;

import android.content.Context;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Sense360Internal;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

import java.io.File;

/**
 * Serves the saved config (sense-config.json). The instance is also the lock for reading and
 * writing that file.
 */
public class ConfigProvider {

    public static final ConfigProvider INSTANCE = new ConfigProvider();

    private volatile ConfigSettingsStatusResult configSettingsStatusResult;
    private volatile boolean loaded;

    ConfigProvider() {
    }

    /**
     * Reads the saved config again.
     */
    public void refreshConfig() {
        Context context = Sense360Internal.getApplicationContext();
        if (context == null) {
            return;
        }
        File configFile = new File(new QuinoaContext(context).getFilesDirectoryPath(), "sense-config.json");
        configSettingsStatusResult = new ConfigFileReader().loadFromJson(configFile);
        loaded = true;
    }

    /**
     * Null while no config is saved.
     */
    public ConfigSettingsStatusResult getConfigSettingsStatusResult() {
        if (!loaded) {
            refreshConfig();
        }
        return configSettingsStatusResult;
    }

    /**
     * -1 while no config is saved.
     */
    public int getConfigId() {
        SensorConfigSettings settings = getSensorConfigSettings();
        return settings != null ? settings.getConfigId() : -1;
    }

    /**
     * The value of a GENERAL section's key, in the type of the default, or the default when the
     * config, the section or the key is missing.
     */
    public <T> T getGeneralConfigValue(GeneralConfigType type, String key, T defaultValue) {
        SensorConfigSettings settings = getSensorConfigSettings();
        if (settings == null || settings.getGeneralSections() == null) {
            return defaultValue;
        }
        return getConfigSectionValue(settings.getGeneralSections().get(type.toString()), key, defaultValue);
    }

    /**
     * The value of a section's key, in the type of the default, or the default when the section or
     * the key is missing or the value can't be read as that type.
     */
    @SuppressWarnings("unchecked")
    public <T> T getConfigSectionValue(ConfigSection section, String key, T defaultValue) {
        if (section == null || section.getValues() == null) {
            return defaultValue;
        }
        Object value = section.getValues().get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            if (defaultValue == null || defaultValue.getClass().isInstance(value) && !(value instanceof Number)) {
                return (T) value;
            }
            if (defaultValue instanceof Number) {
                double number = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
                if (defaultValue instanceof Integer) {
                    return (T) Integer.valueOf((int) number);
                } else if (defaultValue instanceof Long) {
                    return (T) Long.valueOf((long) number);
                } else if (defaultValue instanceof Float) {
                    return (T) Float.valueOf((float) number);
                }
                return (T) Double.valueOf(number);
            }
            if (defaultValue instanceof Boolean) {
                return (T) Boolean.valueOf(value.toString());
            }
            if (defaultValue instanceof String) {
                return (T) value.toString();
            }
        } catch (RuntimeException e) {
            return defaultValue;
        }
        return defaultValue;
    }

    private SensorConfigSettings getSensorConfigSettings() {
        ConfigSettingsStatusResult result = getConfigSettingsStatusResult();
        return result != null ? result.getSensorConfigSettings() : null;
    }
}
