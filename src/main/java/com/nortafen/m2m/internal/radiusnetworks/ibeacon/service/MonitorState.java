package com.nortafen.m2m.internal.radiusnetworks.ibeacon.service;

import android.os.SystemClock;

/**
 * Whether a region (or beacon) counts as inside: it is while it was seen within the last
 * INSIDE_EXPIRATION_MILLIS.
 */
public class MonitorState {
    public static long INSIDE_EXPIRATION_MILLIS = 10000L;

    private boolean inside = false;
    private long lastSeenTime = 0L;

    /**
     * Records a sighting; true when this makes it newly inside.
     */
    public boolean markInside() {
        lastSeenTime = SystemClock.elapsedRealtime();
        if (!inside) {
            inside = true;
            return true;
        }
        return false;
    }

    /**
     * True once, when an inside state has not been seen for the expiration time.
     */
    public boolean isNewlyOutside() {
        if (inside && lastSeenTime > 0 && SystemClock.elapsedRealtime() - lastSeenTime > INSIDE_EXPIRATION_MILLIS) {
            inside = false;
            lastSeenTime = 0L;
            return true;
        }
        return false;
    }

    public boolean isInside() {
        if (inside) {
            return !isNewlyOutside();
        }
        return false;
    }
}
