/*
 * Reads the error-uploading general section from the sensor config supplied by ConfigProvider and
 * turns its "level" value into an ErrorLevel. A missing result, missing settings, missing sections
 * or a missing section each yield a null level, which getByName maps to FATAL.
 */
package com.talvato.android.quinoa.lib.errors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigFileReader;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

/**
 * Handles logic for loading the config settings related to error collection and uploading, obtaining the current ErrorLevel setting.
 */
public class ErrorSettings {

    private ConfigFileReader configFileReader;

    public ErrorSettings(ConfigFileReader configFileReader) {
        this.configFileReader = configFileReader;
    }

    public ErrorLevel getLevel(@NonNull QuinoaContext quinoaContext) {
        String errorLevel = loadLevel(quinoaContext);
        return ErrorLevel.getByName(errorLevel);
    }

    @Nullable
    private String loadLevel(@NonNull QuinoaContext quinoaContext) {
        GeneralConfigSection generalConfigSection = loadConfig(quinoaContext);

        // A null section gives a null level rather than an error.
        return generalConfigSection == null ? null : generalConfigSection.getStringValue("level");
    }

    @Nullable
    private GeneralConfigSection loadConfig(@NonNull QuinoaContext quinoaContext) {
        ConfigSettingsStatusResult configSettingsStatusResult = getConfigSettingsStatusResult();
        SensorConfigSettings sensorConfigSettings;
        // The assignment inside the condition fetches the settings once and also checks them for
        // null.
        if (configSettingsStatusResult != null && (sensorConfigSettings = configSettingsStatusResult.getSensorConfigSettings()) != null) {
            if (sensorConfigSettings.getGeneralSections() == null) {
                return null;
            }

            // The section map is keyed by the enum constant's string form.
            return sensorConfigSettings.getGeneralSections().get(GeneralConfigType.ERROR_UPLOADING.toString());
        }
        return null;
    }

    /**
     * Package-visible so tests can override it and supply their own config result instead of the
     * singleton's.
     */
    @VisibleForTesting
    ConfigSettingsStatusResult getConfigSettingsStatusResult() {
        return ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
    }
}
