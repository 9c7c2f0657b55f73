/*
 * Asks for the locations near a given point and parses the reply. processResponse writes the point
 * into the request body. onDataReceived turns each item of the reply's "locations" array into a
 * CP_Location and publishes the resulting list in the public locations field.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.geofence.locations.IMLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /locations: the server's locations near a point, as
 * {"locations":[{"location_id","chain_name","lat","lon","radius"}]} (radius in meters, 0 for
 * the default).
 */
public class GetLocationsNetTask extends PostNetworkTask {
    private final IMLocation location;
    public List<CP_Location> locations;

    public GetLocationsNetTask(IMLocation location) {
        this.location = location;
    }

    @Override
    public JSONObject processResponse(JSONObject data) throws JSONException {
        LocationFields.put(data, location);
        return data;
    }

    @Override
    public String getPath() {
        return "/locations";
    }

    @Override
    public void onDataReceived(JSONObject json) throws JSONException {
        JSONArray array = json.optJSONArray("locations");
        // A reply without a "locations" array leaves locations as it was, which is null if no list
        // was parsed before.
        if (array == null) {
            return;
        }
        List<CP_Location> list = new ArrayList<CP_Location>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            CP_Location loc = new CP_Location();
            // location_id, lat and lon must be present. If one is missing, getString throws a
            // JSONException that aborts the whole parse, leaving locations unchanged. chain_name
            // may be absent, in which case null is applied.
            CP_Location.Field.location_id.applyValue(item.getString("location_id"), loc);
            CP_Location.Field.chain_name.applyValue(item.optString("chain_name", null), loc);
            CP_Location.Field.lat.applyValue(item.getString("lat"), loc);
            CP_Location.Field.lon.applyValue(item.getString("lon"), loc);
            loc.radius = item.optInt("radius", 0);
            list.add(loc);
        }
        locations = list;
    }
}
