package com.nortafen.m2m.internal.geofence.locations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the exit geofences of a strategy_switch action (LOCATIONS_REQUEST_ACTION_NEW, signed,
 * extra "locations" = a serialized ArrayList of IMLocation) and keeps them with the saved locations.
 */
public class LocationsRequestReceiver extends BroadcastReceiver {
    static final String ACTION = "LOCATIONS_REQUEST_ACTION_NEW";
    private static final String TAG = "inmarket." + LocationsRequestReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction()) || !Util.isSignatureValid(context, intent)) {
            Log.errorMessage(TAG, "Unable to validate intent signature");
            return;
        }
        byte[] bytes = intent.getByteArrayExtra("locations");
        if (bytes == null) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            @SuppressWarnings("unchecked")
            List<IMLocation> locations = (ArrayList<IMLocation>) in.readObject();
            for (IMLocation location : locations) {
                // the id is only in the location's place data (its serialized CP_Location)
                location.locationId = ((CP_Location) new ObjectInputStream(new ByteArrayInputStream(location.data)).readObject()).id;
            }
            LocationFixService.saveLocations(context.getApplicationContext(), locations);
        } catch (Exception e) {
            Log.error(TAG, "Unable to read the locations", e);
        }
    }
}
