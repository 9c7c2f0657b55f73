package com.nortafen.m2m;

import org.json.JSONObject;

/**
 * Listener for check-ins: the offers available at a place, or that none is.
 */
public interface M2MListener extends M2MListenerInterface {
    void onAvailableOpps(JSONObject opps);

    void engagementNotAvailable();
}
