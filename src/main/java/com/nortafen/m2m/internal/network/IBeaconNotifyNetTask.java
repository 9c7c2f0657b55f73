/*
 * Posts the beacons collected in the public beacons list to /beacon/notify, each as an object with
 * its identifiers, signal values and count, under the "beacons" key.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.data.IBeacon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /beacon/notify: known beacons were ranged; the reply's actions carry what to show.
 */
public class IBeaconNotifyNetTask extends PostNetworkTask {
    public List<IBeacon> beacons = new ArrayList<IBeacon>();

    @Override
    public JSONObject processResponse(JSONObject data) throws JSONException {
        // An empty list still sends an empty "beacons" array. Otherwise there is one object per
        // beacon, in list order.
        JSONArray array = new JSONArray();
        for (IBeacon beacon : beacons) {
            JSONObject b = new JSONObject();
            b.put("proximity_uuid", beacon.getProximityUuid());
            b.put("major", beacon.getMajor());
            b.put("minor", beacon.getMinor());
            b.put("rssi", beacon.getRssi());
            b.put("tx_power", beacon.getTxPower());
            b.put("count", beacon.getCount());
            array.put(b);
        }
        data.put("beacons", array);
        return data;
    }

    @Override
    public String getPath() {
        return "/beacon/notify";
    }
}
