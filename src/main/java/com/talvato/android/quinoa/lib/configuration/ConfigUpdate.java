/*
 * Bundles one download's status result with an optional notification and answers status and
 * activity questions from that result.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;

/**
 * What one config download brought: the status result and the survey notification, if any.
 */
public class ConfigUpdate {

    /**
     * Must not be null, since getStatus and the SDK-active checks read it directly.
     */
    private final ConfigSettingsStatusResult configSettingsStatusResult;
    private final QuinoaNotification notification;

    public ConfigUpdate(ConfigSettingsStatusResult configSettingsStatusResult) {
        this(configSettingsStatusResult, null);
    }

    public ConfigUpdate(ConfigSettingsStatusResult configSettingsStatusResult, QuinoaNotification notification) {
        this.configSettingsStatusResult = configSettingsStatusResult;
        this.notification = notification;
    }

    public ConfigSettingsStatusResult getConfigSettingsStatusResult() {
        return configSettingsStatusResult;
    }

    public QuinoaNotification getNotification() {
        return notification;
    }

    public ConfigSettingsStatus getStatus() {
        return configSettingsStatusResult.getStatus();
    }

    /**
     * False when the reply said nothing about activity, so callers can keep their current state.
     */
    public boolean hasSdkActiveValue() {
        return configSettingsStatusResult.getIsSdkActive() != null;
    }

    /**
     * A null flag counts as inactive here; use hasSdkActiveValue to tell it apart from false.
     */
    public boolean isSdkActive() {
        return Boolean.TRUE.equals(configSettingsStatusResult.getIsSdkActive());
    }
}
