// Stand-in for Play services' GeofencingApi: follows fixes from Android's LocationManager and sends the caller's PendingIntent on enter, exit and dwell.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private static final Map<String, Geofence> known = new HashMap<String, Geofence>();

    private static final class Watch {
        Geofence geofence;
        PendingIntent intent;
        long expiresAt;
        boolean inside;
        Runnable dwell;
    }

    private final List<Watch> watches = new ArrayList<Watch>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private LocationManager lm;

    private final android.location.LocationListener listener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            check(location, false, 0);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    static synchronized Geofence find(String requestId) {
        return known.get(requestId);
    }

    /**
     * Play services registers geofences with the system, where they outlive this process, and can
     * report failure, for example past its limit of 100 per app. This stub keeps them in this
     * object's list, listens to every enabled provider with no minimum time or distance, and
     * always reports success.
     */
    public synchronized PendingResult<Status> addGeofences(f client, GeofencingRequest request, PendingIntent pendingIntent) {
        context = client.getContext().getApplicationContext();
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        long now = SystemClock.elapsedRealtime();
        for (Geofence g : request.getGeofences()) {
            removeWhere(g.getRequestId(), null);
            Watch w = new Watch();
            w.geofence = g;
            w.intent = pendingIntent;
            w.expiresAt = g.expirationDuration < 0 ? Long.MAX_VALUE : now + g.expirationDuration;
            watches.add(w);
            synchronized (GeofencingApi.class) {
                known.put(g.getRequestId(), g);
            }
        }
        lm.removeUpdates(listener);
        for (String p : lm.getProviders(true)) {
            lm.requestLocationUpdates(p, 0L, 0f, listener, Looper.getMainLooper());
        }
        Location last = LocationServices.FusedLocationApi.getLastLocation(client);
        if (last != null) {
            // Unlike Play services, INITIAL_TRIGGER_EXIT never fires here: a new watch starts
            // outside, so a device that is already outside shows no change. DWELL is scheduled
            // after the loitering delay whatever the initial trigger holds.
            check(last, true, request.getInitialTrigger());
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(f client, PendingIntent pendingIntent) {
        removeWhere(null, pendingIntent);
        stopIfIdle();
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    private void stopIfIdle() {
        if (watches.isEmpty() && lm != null) {
            lm.removeUpdates(listener);
        }
    }

    private void removeWhere(String requestId, PendingIntent pendingIntent) {
        for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
            Watch w = it.next();
            if ((requestId != null && requestId.equals(w.geofence.getRequestId()))
                    || (pendingIntent != null && pendingIntent.equals(w.intent))) {
                if (w.dwell != null) {
                    handler.removeCallbacks(w.dwell);
                }
                it.remove();
            }
        }
    }

    /** initial: the geofences were just added; only the transitions in initialTrigger fire for a device already inside. */
    private synchronized void check(final Location location, boolean initial, int initialTrigger) {
        long now = SystemClock.elapsedRealtime();
        Map<PendingIntent, ArrayList<String>> entered = new HashMap<PendingIntent, ArrayList<String>>();
        Map<PendingIntent, ArrayList<String>> exited = new HashMap<PendingIntent, ArrayList<String>>();
        for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
            final Watch w = it.next();
            if (now > w.expiresAt) {
                it.remove();
                continue;
            }
            if (initial && w.inside) {
                continue;
            }
            float[] d = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), w.geofence.latitude, w.geofence.longitude, d);
            boolean inside = d[0] <= w.geofence.radius;
            if (inside == w.inside) {
                continue;
            }
            w.inside = inside;
            int types = w.geofence.transitionTypes;
            if (inside) {
                if ((types & Geofence.GEOFENCE_TRANSITION_ENTER) != 0 && (!initial || (initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0)) {
                    add(entered, w.intent, w.geofence.getRequestId());
                }
                if ((types & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
                    w.dwell = new Runnable() {
                        @Override
                        public void run() {
                            w.dwell = null;
                            ArrayList<String> ids = new ArrayList<String>();
                            ids.add(w.geofence.getRequestId());
                            send(w.intent, Geofence.GEOFENCE_TRANSITION_DWELL, ids, location);
                        }
                    };
                    handler.postDelayed(w.dwell, w.geofence.loiteringDelay);
                }
            } else {
                if (w.dwell != null) {
                    handler.removeCallbacks(w.dwell);
                    w.dwell = null;
                }
                if ((types & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    add(exited, w.intent, w.geofence.getRequestId());
                }
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> e : entered.entrySet()) {
            send(e.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, e.getValue(), location);
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> e : exited.entrySet()) {
            send(e.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, e.getValue(), location);
        }
    }

    private static void add(Map<PendingIntent, ArrayList<String>> map, PendingIntent pi, String id) {
        ArrayList<String> ids = map.get(pi);
        if (ids == null) {
            ids = new ArrayList<String>();
            map.put(pi, ids);
        }
        ids.add(id);
    }

    private void send(PendingIntent pi, int transition, ArrayList<String> ids, Location location) {
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids);
        fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        try {
            pi.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            android.util.Log.w("GeofencingApi", "geofence intent cancelled", e);
        }
    }
}
