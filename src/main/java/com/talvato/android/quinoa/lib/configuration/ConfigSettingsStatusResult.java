/*
 * Pairs a download status with the sensor settings and SDK-active flag that came with it; both may
 * be null.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

/**
 * Outcome of a config download, as saved in sense-config.json.
 */
public class ConfigSettingsStatusResult {

    private ConfigSettingsStatus status;
    private SensorConfigSettings sensorConfigSettings;
    /**
     * Null means the reply said nothing about activity; ConfigUpdate tells this apart from false.
     */
    private Boolean isSdkActive;

    /**
     * Used for results without settings or flag, such as failures.
     */
    public ConfigSettingsStatusResult(ConfigSettingsStatus status) {
        this(status, null, null);
    }

    public ConfigSettingsStatusResult(ConfigSettingsStatus status, SensorConfigSettings sensorConfigSettings, Boolean isSdkActive) {
        this.status = status;
        this.sensorConfigSettings = sensorConfigSettings;
        this.isSdkActive = isSdkActive;
    }

    public ConfigSettingsStatus getStatus() {
        return status;
    }

    public SensorConfigSettings getSensorConfigSettings() {
        return sensorConfigSettings;
    }

    public Boolean getIsSdkActive() {
        return isSdkActive;
    }

    @Override
    public String toString() {
        return "ConfigSettingsStatusResult{status=" + status + ", sensorConfigSettings=" + sensorConfigSettings
                + ", isSdkActive=" + isSdkActive + '}';
    }
}
