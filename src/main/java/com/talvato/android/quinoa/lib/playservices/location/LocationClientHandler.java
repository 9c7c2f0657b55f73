package com.talvato.android.quinoa.lib.playservices.location;

import android.location.Location;

/**
 * Gives the device's location.
 */
public interface LocationClientHandler {
    /**
     * The newest location known to the device, or null.
     */
    Location getLastLocation();
}
