/*
 * Registers this detector with each enabled Android location provider, using the configured
 * interval and a 100 m minimum distance. Each location it receives goes to UserDataManager
 * together with the BadAreaLocationValidator. start() also delivers the passive provider's last
 * known location once, straight away. start() first calls stop(), so a forced start begins with no
 * registrations, and started turns true only after at least one provider accepts a request. start,
 * stop and isStarted are synchronized on the instance, and location callbacks arrive on the main
 * looper.
 */
package com.talvato.android.quinoa.lib.visit;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.UserDataManager;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;

import java.util.Map;

/**
 * Follows the device's location while the SDK runs; each location tells whether the device is in
 * the area the SDK collects in.
 */
public class VisitDetector implements LocationListener {

    private static final Tracer TRACER = new Tracer("VisitDetector");
    /**
     * Fallback interval, 15 × 60 × 1000 = 900,000 ms, used when the config gives no positive
     * intervalMs.
     */
    static final long DEFAULT_LOCATION_INTERVAL_MS = 15L * 60L * 1000L;
    /**
     * Minimum movement in metres between updates, passed with every provider request.
     */
    static final float MIN_DISTANCE_METERS = 100f;

    private final QuinoaContext quinoaContext;
    private final UserDataManager userDataManager;
    private final BadAreaLocationValidator badAreaLocationValidator;
    /**
     * Guarded by this object's monitor: start() sets it only after a provider registration
     * returns, and stop() clears it.
     */
    private boolean started;

    VisitDetector(QuinoaContext quinoaContext, UserDataManager userDataManager, BadAreaLocationValidator badAreaLocationValidator) {
        this.quinoaContext = quinoaContext;
        this.userDataManager = userDataManager;
        this.badAreaLocationValidator = badAreaLocationValidator;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Starts following the location (config DATA_COLLECTION.LOCATION intervalMs); when started
     * already, only a forced start begins again.
     */
    public synchronized void start(SensorConfigSettings config, boolean force) {
        if (started && !force) {
            return;
        }
        // Removes the registrations of an earlier start, so a forced start begins from none and
        // uses the new interval.
        stop();
        long intervalMs = getIntervalMs(config);
        LocationManager locationManager = quinoaContext.getLocationManager();
        try {
            // Only enabled providers are asked. If none is enabled, started stays false, but the
            // last known location below is still delivered.
            for (String provider : locationManager.getProviders(true)) {
                // Callbacks are posted to the main looper, whichever thread called start().
                locationManager.requestLocationUpdates(provider, intervalMs, MIN_DISTANCE_METERS, this, Looper.getMainLooper());
                started = true;
            }
            // Hands over the passive provider's cached fix at once so the area state is set
            // without waiting a full interval; this runs while the lock is held.
            Location last = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (last != null) {
                onLocationChanged(last);
            }
        } catch (SecurityException e) {
            TRACER.traceWarning("No location permission", e);
        }
        TRACER.trace("Visit detector started: " + started);
    }

    public synchronized void stop() {
        if (started) {
            quinoaContext.getLocationManager().removeUpdates(this);
            started = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Runs on the main looper for provider updates, and on the caller's thread for the last
        // known fix passed in by start().
        userDataManager.updateIsInUnitedStateFromLocation(location, badAreaLocationValidator);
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

    /**
     * Example: a LOCATION section with intervalMs 60000 gives 60000; a null config, a missing
     * section or key, 0 or a negative value gives 900000.
     */
    private long getIntervalMs(SensorConfigSettings config) {
        if (config != null) {
            Map<String, ConfigSection> sections = config.getDataCollectionSections();
            ConfigSection section = sections != null ? sections.get(DataCollectionConfigType.LOCATION.toString()) : null;
            Long intervalMs = section != null ? section.getLongValue("intervalMs") : null;
            if (intervalMs != null && intervalMs > 0) {
                return intervalMs;
            }
        }
        return DEFAULT_LOCATION_INTERVAL_MS;
    }
}
