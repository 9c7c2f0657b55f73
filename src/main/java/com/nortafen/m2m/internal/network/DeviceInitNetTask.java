/*
 * Builds the body of a /device/init POST: the pushToken field and a fixed "android" platform are
 * added to the JSON the base class passes in.
 */
package com.nortafen.m2m.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /device/init: registers the device's push token.
 */
public class DeviceInitNetTask extends PostNetworkTask {
    public String pushToken;

    @Override
    public JSONObject processResponse(JSONObject data) throws JSONException {
        data.put("push_token", pushToken);
        data.put("platform", "android");
        return data;
    }

    @Override
    public String getPath() {
        return "/device/init";
    }
}
