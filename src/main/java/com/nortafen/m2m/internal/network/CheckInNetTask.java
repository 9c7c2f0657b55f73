package com.nortafen.m2m.internal.network;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /checkin: the user is at a place; the reply's actions carry the offers there.
 */
public class CheckInNetTask extends PostNetworkTask {
    public Location location;
    public String placeId;

    @Override
    public JSONObject processResponse(JSONObject data) throws JSONException {
        data.put("place_id", placeId);
        LocationFields.put(data, location);
        return data;
    }

    @Override
    public String getPath() {
        return "/checkin";
    }
}
