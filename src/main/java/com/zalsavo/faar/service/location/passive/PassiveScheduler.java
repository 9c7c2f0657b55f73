/*
 * Keeps at most one Android LocationListener at a time: each requestLocationUpdates call removes
 * the previous listener, wraps the given FixListener in a new one and tries to register it with
 * each named provider. Updates arrive on the main looper and are turned into LocationFix objects;
 * the FixListener's boolean result is not used. removeLocationUpdates unregisters the current
 * listener from all its providers with one call and forgets it, so a later request starts clean.
 */
package com.zalsavo.faar.service.location.passive;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.gimbal.logging.Logger;
import com.gimbal.logging.LoggerFactory;
import com.zalsavo.faar.service.location.FixListener;
import com.zalsavo.faar.service.location.LocationFix;

import java.util.List;

/**
 * Registers one FixListener for location updates from the named Android providers and hands
 * each update on to it as a LocationFix.
 */
public class PassiveScheduler {
    private static final Logger logger = LoggerFactory.getLogger(PassiveScheduler.class.getName());
    private final LocationManager locationManager;
    private LocationListener androidListener;

    public PassiveScheduler(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * The minimum distance is 0, so only minTimeMs limits how often updates come. An empty
     * providers list leaves a listener stored but registered nowhere.
     */
    public synchronized void requestLocationUpdates(long minTimeMs, final FixListener listener, List<String> providers) {
        removeLocationUpdates();
        androidListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onFix(new LocationFix(location));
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
        for (String provider : providers) {
            // Permission is checked per provider, so a refused provider is logged and the
            // remaining ones are still tried.
            try {
                locationManager.requestLocationUpdates(provider, minTimeMs, 0f, androidListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                logger.warn("No location permission for provider " + provider);
            }
        }
    }

    public synchronized void removeLocationUpdates() {
        if (androidListener != null) {
            // One removeUpdates call covers every provider this listener was registered with.
            locationManager.removeUpdates(androidListener);
            androidListener = null;
        }
    }
}
