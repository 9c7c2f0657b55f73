package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The sensor config inside the config service's reply: its id, name and the settings by section
 * (COMPONENTS, GENERAL, CONTINUOUS, DATA_COLLECTION).
 */
public class SensorConfigDownloadResponse {

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("settings")
    private Map<String, Map<String, Object>> settings;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, Map<String, Object>> getSettings() {
        return settings;
    }
}
