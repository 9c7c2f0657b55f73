package com.nortafen.m2m;

import org.json.JSONObject;

/**
 * Events the SDK reports to the host app. Errors arrive as {"error":{"error_code":..,"error_message":..}}.
 */
public interface M2MListenerInterface {
    void onStartM2MService();

    void onError(JSONObject error);

    void onDetection(JSONObject detection);

    void engagementReceived();

    void engagementDismissed();
}
