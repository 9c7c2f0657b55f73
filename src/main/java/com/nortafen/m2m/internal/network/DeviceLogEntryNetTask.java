/*
 * Builds the body of a /device/log POST from the public type, data and flags fields, which are
 * read when processResponse runs. A null type or data leaves that key out, because JSONObject.put
 * with null removes the key.
 */
package com.nortafen.m2m.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /device/log: one debug log entry (geofence entries, exits, dwells).
 */
public class DeviceLogEntryNetTask extends PostNetworkTask {
    public String data;
    public String type;
    public int flags;

    @Override
    public JSONObject processResponse(JSONObject json) throws JSONException {
        json.put("type", type);
        json.put("data", data);
        json.put("flags", flags);
        return json;
    }

    @Override
    public String getPath() {
        return "/device/log";
    }
}
