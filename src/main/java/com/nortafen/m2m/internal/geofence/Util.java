/*
 * Small static helpers for the geofence code. Logging goes to Log.debug, intent signing and
 * checking go to M2MServiceUtil, and object files go through IoUtil. It also converts feet to
 * meters, gives messages for geofence error codes, and matches a point to the nearest saved
 * location that holds it.
 */
package com.nortafen.m2m.internal.geofence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.nortafen.m2m.internal.IoUtil;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.geofence.locations.IMLocation;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.log.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Helpers of the geofence code.
 */
public final class Util {
    private static final String TAG = "inmarket.geofence";

    private Util() {
    }

    public static void showMessage(Context context, String message) {
        Log.debug(TAG, message);
    }

    /**
     * Readies an intent the SDK sends to itself: it is signed like the others.
     */
    public static void prepareIntent(Context context, Intent intent) {
        signIntent(context, intent);
    }

    public static void signIntent(Context context, Intent intent) {
        M2MServiceUtil.signIntent(context, intent);
    }

    public static boolean isSignatureValid(Context context, Intent intent) {
        return M2MServiceUtil.verifyIntentSignature(context, intent);
    }

    public static void writeObject(File file, Object object) {
        IoUtil.writeObject(file, object);
    }

    public static Object readObject(File file) {
        return IoUtil.readObject(file);
    }

    public static double toMeters(double feet) {
        // 0.3048 meters per foot: 500 feet gives 152.4 meters.
        return feet * 0.3048;
    }

    /**
     * Server distances are in feet; the code works in meters.
     */
    public static double convertDistance(double feet) {
        return toMeters(feet);
    }

    public static String getErrorString(Context context, int errorCode) {
        // Three codes map to fixed messages; any other code gets a generic message that includes
        // the number.
        switch (errorCode) {
            case 1000:
                return "Geofence service is not available now";
            case 1001:
                return "Your app has registered too many geofences";
            case 1002:
                return "You have provided too many PendingIntents to the addGeofences() call";
            default:
                return "Unknown error: the Geofence service is not available now (" + errorCode + ")";
        }
    }

    /**
     * The saved location that holds the given point (the nearest such one), or the point itself
     * when none holds it.
     */
    public static IMLocation resolveLocation(Context context, IMLocation location) {
        LocationFixService.loadSavedLocations(context);
        IMLocation best = null;
        float bestDistance = Float.MAX_VALUE;
        synchronized (LocationFixService.locations) {
            // Scans a copy of the list, taken while holding the list's lock.
            for (IMLocation saved : new ArrayList<IMLocation>(LocationFixService.locations)) {
                float[] d = new float[1];
                Location.distanceBetween(location.latitude, location.longitude, saved.latitude, saved.longitude, d);
                // A saved location matches when the point lies within its radius, counted as at
                // least 1 meter, so a radius of 0 still matches a point within 1 meter. Among
                // matches the nearest wins, and the strict < keeps the earlier one on a tie. For
                // example, radii 100 and 200 at distances 80 and 150 both match, and the 80-meter
                // one is returned.
                if (d[0] <= Math.max(saved.radius, 1) && d[0] < bestDistance) {
                    best = saved;
                    bestDistance = d[0];
                }
            }
        }
        // With no match the given point itself is returned, so the result is never null.
        return best != null ? best : location;
    }
}
