/*
 * Applies a strategy payload to the stored M2MSvcConfig and saves it. It sets the strategy type
 * and, for each key present, replaces the exit geofence locations, the beacons or the proximity
 * uuids. Exit geofences may be an array or one object, and a non-empty result is broadcast to this
 * app as serialized IMLocation entries. A new uuid list also marks State as in the background.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Intent;

import com.nortafen.m2m.internal.IBeaconConsumerService;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.geofence.locations.IMLocation;
import com.nortafen.m2m.internal.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategyActionHandler extends ActionHandler {

    public StrategyActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    protected void handle2(ActionHandlerContext context) {


        M2MSvcConfig mConfig = M2MSvcConfig.load(context.getContext());
        // Defaults to "original" when the key is missing.
        String strategyType = this.data.optString("strategy_type", "original");
        // The two known values are matched ignoring case and stored in lower case, so "IN-STORE"
        // becomes "in-store", while an unknown value such as "Mall" is stored unchanged.
        if (strategyType.equalsIgnoreCase("in-store")) {
            mConfig.setStrategyType("in-store");
        } else if (strategyType.equalsIgnoreCase("world")) {
            mConfig.setStrategyType("world");
        } else {
            mConfig.setStrategyType(strategyType);
        }

        Log.debugLogger.info("inmarket.M2M", "Update StrategyType " + mConfig.getStrategyType());
        if (this.data.has("exit_geofence")) {
            try {
                Object geofence = this.data.get("exit_geofence");
                List<CP_Location> loco_list = mConfig.getLocationsList();
                // The stored list is cleared before parsing, so a value that is neither array nor
                // object leaves it empty and sends no broadcast.
                loco_list.clear();
                if (geofence instanceof JSONArray) {
                    JSONArray jsonLocations = this.data.getJSONArray("exit_geofence");
                    JSONObject jsonLocation;

                    for (int i = 0; i < jsonLocations.length(); ++i) {
                        jsonLocation = jsonLocations.getJSONObject(i);

                        // Entries without location_id are skipped; chain_name is optional.
                        if (jsonLocation.has("location_id")) {
                            CP_Location location = new CP_Location();
                            CP_Location.Field.valueOf("location_id").applyValue(jsonLocation.getString("location_id"), location);
                            if (jsonLocation.has("chain_name")) {
                                CP_Location.Field.valueOf("chain_name").applyValue(jsonLocation.getString("chain_name"), location);
                            }

                            // lat and lon are read with getString, so a missing one throws; the
                            // catch below ends geofence parsing with the entries read so far and
                            // skips the broadcast.
                            CP_Location.Field.valueOf("lat").applyValue(jsonLocation.getString("lat"), location);
                            CP_Location.Field.valueOf("lon").applyValue(jsonLocation.getString("lon"), location);

                            loco_list.add(location);
                        }
                    }

                } else if (geofence instanceof JSONObject) {
                    // A single object is treated as a one-entry list under the same field rules.
                    JSONObject jsonLocation = this.data.getJSONObject("exit_geofence");

                    if (jsonLocation.has("location_id")) {
                        CP_Location loco = new CP_Location();
                        CP_Location.Field.valueOf("location_id").applyValue(jsonLocation.getString("location_id"), loco);

                        if (jsonLocation.has("chain_name")) {
                            CP_Location.Field.valueOf("chain_name").applyValue(jsonLocation.getString("chain_name"), loco);
                        }

                        CP_Location.Field.valueOf("lat").applyValue(jsonLocation.getString("lat"), loco);
                        CP_Location.Field.valueOf("lon").applyValue(jsonLocation.getString("lon"), loco);

                        loco_list.add(loco);
                    }
                }

                // The broadcast is sent only when there are locations.
                if (loco_list != null && loco_list.size() > 0) {


                ArrayList<IMLocation> imLocations = new ArrayList<>();


                for (CP_Location cp_location : loco_list) {
                    // Each IMLocation carries the whole CP_Location serialized, next to its
                    // latitude, longitude and radius.
                    imLocations.add(new IMLocation(cp_location.latitude, cp_location.longitude, cp_location.radius, InternalStorageUtility.serialize(cp_location)));
                }

                Intent intent = new Intent("LOCATIONS_REQUEST_ACTION_NEW");
                // Setting the package limits delivery to receivers in this app.
                intent.setPackage(context.getContext().getPackageName());

                intent.putExtra("locations",
                        InternalStorageUtility.serialize(imLocations));

                Util.prepareIntent(context.getContext().getApplicationContext(), intent);

                Log.d("BROADCASTS", String.format("StrategyActionHandler::handle() - sending action %s", "LOCATIONS_REQUEST_ACTION_NEW"));


                // Sent through the application context after Util.prepareIntent has had the
                // intent.
                context.getContext().getApplicationContext().sendBroadcast(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (this.data.has("beacons")) {
            try {

                List<IBeacon> beacon_list = mConfig.getBeaconsList();
                // Cleared first; if "beacons" is not an array, getJSONArray throws and the stored
                // list stays empty.
                beacon_list.clear();

                JSONArray jsonBeacons = this.data.getJSONArray("beacons");

                for (int i = 0; i < jsonBeacons.length(); i++) {
                    JSONObject jsonBeacon = jsonBeacons.getJSONObject(i);
                    // Entries without proximity_uuid are skipped; major and minor must then be
                    // present or the catch stops the loop.
                    if (jsonBeacon.has("proximity_uuid")) {
                        IBeacon beacon = new IBeacon();

                        IBeacon.Field.valueOf("proximity_uuid").applyValue(jsonBeacon.getString("proximity_uuid"), beacon);
                        IBeacon.Field.valueOf("major").applyValue(jsonBeacon.getString("major"), beacon);
                        IBeacon.Field.valueOf("minor").applyValue(jsonBeacon.getString("minor"), beacon);

                        beacon_list.add(beacon);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean uuidChanged = false;

        if (this.data.has("uuids")) {
            try {
                JSONArray jsonUuids = this.data.getJSONArray("uuids");
                // Set only after getJSONArray succeeds, so a non-array value leaves the flag false
                // and the stored uuids untouched.
                uuidChanged = true;
                List<String> uuid_list = mConfig.getProximityUuids();
                uuid_list.clear();

                int lengthji = jsonUuids.length();

                for (int i = 0; i < lengthji; ++i) {
                    // A failure partway leaves a partial list, but the flag is already true.
                    uuid_list.add(jsonUuids.getString(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (uuidChanged) {
            // Runs for any successfully read uuid array, even an empty one.
            State.getInstance().setInBackground(true);
        }

        // Saved even when a section above failed, so its partial changes are stored too.
        mConfig.save(context.getContext());
        Log.i(IBeaconConsumerService.TAG, "MConfig Commit ");
    }
}
