/*
 * Finds the device's newest last-known location by asking every enabled location provider and
 * keeping the fix with the latest timestamp, without any Play services client. One instance serves
 * the whole process.
 */
package com.talvato.android.quinoa.lib.playservices.location;

import android.location.Location;
import android.location.LocationManager;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiFactory;

/**
 * Reads the device's newest location from the location providers.
 */
public class LocationClientHandlerV2 implements LocationClientHandler {

    private static final Tracer TRACER = new Tracer("LocationClientHandlerV2");

    private static LocationClientHandlerV2 instance;

    private final QuinoaContext quinoaContext;

    private LocationClientHandlerV2(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * Created on the first call; the first context given is kept for the life of the process.
     */
    public static synchronized LocationClientHandler getInstance(QuinoaContext quinoaContext, SenseGoogleApiFactory senseGoogleApiFactory) {
        if (instance == null) {
            instance = new LocationClientHandlerV2(quinoaContext);
        }
        return instance;
    }

    @Override
    public Location getLastLocation() {
        Location newest = null;
        try {
            LocationManager locationManager = quinoaContext.getLocationManager();
            // getProviders(true) lists only enabled providers. For example, a gps fix with time
            // 1000 and a network fix with time 2000 give the network fix.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Providers with no cached fix are skipped; a fix replaces the current one only if
                // its getTime value is strictly later.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the lookup throws. Whatever was found before the throw
            // is still returned, or null if nothing was.
            TRACER.traceWarning("No location permission", e);
        }
        return newest;
    }
}
