// Stand-in for Play services' FusedLocationProviderApi: requests go to Android's LocationManager (GPS for high accuracy, else the network provider).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

    static LocationManager locationManager(f client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Play services fuses its sources, but this stub picks one platform provider. It uses GPS only
     * for high accuracy, otherwise network, then GPS, then passive even when no provider is
     * enabled.
     */
    static String provider(LocationManager lm, int priority) {
        List<String> enabled = lm.getProviders(true);
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY && enabled.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (enabled.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (enabled.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return LocationManager.PASSIVE_PROVIDER;
    }

    public PendingResult<Status> requestLocationUpdates(f client, LocationRequest request, PendingIntent callbackIntent) {
        LocationManager lm = locationManager(client);
        // Play services paces updates by the request's interval and caps them at the fastest
        // interval. Here only the fastest interval becomes LocationManager's minimum time, with no
        // distance threshold, and the intent carries the platform's location extra.
        lm.requestLocationUpdates(provider(lm, request.getPriority()), request.getFastestInterval(), 0f, callbackIntent);
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> requestLocationUpdates(f client, LocationRequest request, final LocationListener listener) {
        final LocationManager lm = locationManager(client);
        final int max = request.getNumUpdates();
        android.location.LocationListener relay = new android.location.LocationListener() {
            private int count;

            @Override
            public void onLocationChanged(Location location) {
                if (++count >= max) {
                    lm.removeUpdates(this);
                    synchronized (listeners) {
                        listeners.remove(listener);
                    }
                }
                listener.onLocationChanged(location);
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
        synchronized (listeners) {
            android.location.LocationListener old = listeners.put(listener, relay);
            if (old != null) {
                lm.removeUpdates(old);
            }
        }
        lm.requestLocationUpdates(provider(lm, request.getPriority()), request.getFastestInterval(), 0f, relay, Looper.getMainLooper());
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(f client, PendingIntent callbackIntent) {
        locationManager(client).removeUpdates(callbackIntent);
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(f client, LocationListener listener) {
        android.location.LocationListener relay;
        synchronized (listeners) {
            relay = listeners.remove(listener);
        }
        if (relay != null) {
            locationManager(client).removeUpdates(relay);
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    /** The newest last-known fix over the enabled providers, or null. */
    public Location getLastLocation(f client) {
        LocationManager lm = locationManager(client);
        Location best = null;
        for (String p : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }
}
