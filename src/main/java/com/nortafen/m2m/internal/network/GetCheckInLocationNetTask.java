/*
 * Sends the public location field, written into the request JSON by LocationFields, as a POST to
 * /checkin/location.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /checkin/location: the offers around the user's location.
 */
public class GetCheckInLocationNetTask extends PostNetworkTask {
    public Location location;

    @Override
    public JSONObject processResponse(JSONObject data) throws JSONException {
        LocationFields.put(data, location);
        return data;
    }

    @Override
    public String getPath() {
        return "/checkin/location";
    }
}
