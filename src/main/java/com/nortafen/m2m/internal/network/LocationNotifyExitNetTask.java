/*
 * Supplies the path and data of the call made when the device leaves a location: the caller sets
 * location and isFallbackLocation, and processResponse writes them, with a location request id,
 * into the given object and returns that same object.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.geofence.locations.IMLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /location/exit: the device left a location.
 */
public class LocationNotifyExitNetTask extends PostNetworkTask {
    public IMLocation location;
    public boolean isFallbackLocation;

    @Override
    public JSONObject processResponse(JSONObject data) throws JSONException {
        LocationFields.put(data, location);
        data.put("is_fallback_location", isFallbackLocation ? "1" : "0");
        data.put("location_request_id", RequestID.nextLocationRequestId());
        return data;
    }

    @Override
    public String getPath() {
        return "/location/exit";
    }
}
