/*
 * Copies a position into the lat, lon and accuracy members of a JSON object as decimal strings,
 * for both the platform Location and IMLocation; a null position adds none of the three keys.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import com.nortafen.m2m.internal.geofence.locations.IMLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lat/lon/accuracy fields the location tasks send.
 */
final class LocationFields {
    private LocationFields() {
    }

    /**
     * Reads the platform getters, so a latitude of 40.5 goes in as the string "40.5", not as a
     * number.
     */
    static void put(JSONObject data, Location location) throws JSONException {
        if (location != null) {
            data.put("lat", String.valueOf(location.getLatitude()));
            data.put("lon", String.valueOf(location.getLongitude()));
            data.put("accuracy", String.valueOf(location.getAccuracy()));
        }
    }

    static void put(JSONObject data, IMLocation location) throws JSONException {
        if (location != null) {
            data.put("lat", String.valueOf(location.latitude));
            data.put("lon", String.valueOf(location.longitude));
            data.put("accuracy", String.valueOf(location.accuracy));
        }
    }
}
