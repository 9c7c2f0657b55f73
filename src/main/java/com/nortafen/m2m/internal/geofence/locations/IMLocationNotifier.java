package com.nortafen.m2m.internal.geofence.locations;

import android.content.Context;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.log.Log;

/**
 * Receives the fused location fixes of LocationFixService. It keeps the last fix in State and
 * fetches the nearby locations again once the device has moved minDistanceLocationUpdate meters
 * or minTimeLocationUpdate seconds have passed since the last fetch.
 */
public class IMLocationNotifier {
    private static final String TAG = "inmarket." + IMLocationNotifier.class.getSimpleName();

    private final Context context;
    private final LocationFixService service;
    private IMLocation lastFetchLocation;
    private long lastFetchTime;

    public IMLocationNotifier(Context context, LocationFixService service) {
        this.context = context.getApplicationContext();
        this.service = service;
    }

    public synchronized void onLocationChanged(IMLocation location) {
        State.getInstance().setLastLocation(location.toLocation());
        if (!M2MSvcConfig.load(context).isOptedInForGeofencing()) {
            return;
        }
        Config config = Config.getInstance(context);
        long now = System.currentTimeMillis();
        boolean moved = lastFetchLocation == null || lastFetchLocation.distanceTo(location) >= config.minDistanceLocationUpdate;
        boolean stale = now - lastFetchTime >= config.minTimeLocationUpdate * 1000L;
        if (moved || stale) {
            Log.verbose(TAG, "fetching locations near " + location);
            lastFetchLocation = location;
            lastFetchTime = now;
            service.fetchLocations(context, location);
        }
    }
}
