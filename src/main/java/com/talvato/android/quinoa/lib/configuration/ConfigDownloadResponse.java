/*
 * Holds the config service's JSON reply as mapped by Gson: whether the SDK is active, an optional
 * notification and the sensor config.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;

/**
 * The config service's reply.
 */
public class ConfigDownloadResponse {

    @SerializedName("isSdkActive")
    private Boolean isSdkActive;

    @SerializedName("notification")
    private QuinoaNotification notification;

    @SerializedName("sensorConfig")
    private SensorConfigDownloadResponse sensorConfigDownloadResponse;

    public Boolean getIsSdkActive() {
        return isSdkActive;
    }

    public QuinoaNotification getNotification() {
        return notification;
    }

    public SensorConfigDownloadResponse getSensorConfigDownloadResponse() {
        return sensorConfigDownloadResponse;
    }
}
