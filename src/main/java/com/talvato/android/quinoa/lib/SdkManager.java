package com.talvato.android.quinoa.lib;

import android.content.SharedPreferences;

/**
 * The SDK's own state: started by the host, debug mode, and whether the server keeps it active.
 */
public class SdkManager {

    static final String SDK_STORE = "SdkManager";
    static final String SDK_STARTED_KEY = "sdk_started";
    static final String DEBUG_MODE_KEY = "debug_mode";
    static final String SDK_ACTIVE_KEY = "sdk_active";

    private final SharedPreferences preferences;

    public SdkManager(QuinoaContext quinoaContext) {
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(SDK_STORE);
    }

    public boolean isSdkStarted() {
        return preferences.getBoolean(SDK_STARTED_KEY, false);
    }

    public void setSdkStarted(boolean started) {
        preferences.edit().putBoolean(SDK_STARTED_KEY, started).commit();
    }

    public boolean isInDebugMode() {
        return preferences.getBoolean(DEBUG_MODE_KEY, false);
    }

    public void setDebugMode(boolean debugMode) {
        preferences.edit().putBoolean(DEBUG_MODE_KEY, debugMode).commit();
    }

    /**
     * A null value (the server didn't say) keeps the stored one.
     */
    public void setSdkActive(Boolean sdkActive) {
        if (sdkActive != null) {
            preferences.edit().putBoolean(SDK_ACTIVE_KEY, sdkActive).commit();
        }
    }

    /**
     * True until the server says the SDK is inactive.
     */
    public boolean isSdkActive() {
        return preferences.getBoolean(SDK_ACTIVE_KEY, true);
    }

    /**
     * Surveys are shown while the SDK is started and active.
     */
    public boolean canShowSurveyNotifications() {
        return isSdkStarted() && isSdkActive();
    }
}
