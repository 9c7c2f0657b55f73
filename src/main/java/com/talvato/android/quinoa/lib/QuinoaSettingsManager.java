/*
 * Holds the SDK's server endpoints in one shared instance. Each endpoint is the base address plus
 * a fixed path; for example, the config endpoint is BASE_URL + "/config".
 */
package com.talvato.android.quinoa.lib;

/**
 * The SDK's server endpoints.
 */
public class QuinoaSettingsManager {

    static final String BASE_URL = "http://quinoa.talvato.example/api/v1";

    private static final QuinoaSettingsManager INSTANCE = new QuinoaSettingsManager();

    public static QuinoaSettingsManager getInstance() {
        return INSTANCE;
    }

    public String getConfigurationEndpoint() {
        return BASE_URL + "/config";
    }

    public String getNotificationEventUploadEndpoint() {
        return BASE_URL + "/notification-events";
    }
}
