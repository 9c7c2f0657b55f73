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
     * Records a sighting; true when this makes it newly inside (first sighting, or the first
     * after it went unseen for the expiration time).
     */
    public boolean markInside() {
        long now = SystemClock.elapsedRealtime();
        boolean newlyInside = !inside || now - lastSeenTime > INSIDE_EXPIRATION_MILLIS;
        inside = true;
        lastSeenTime = now;
        return newlyInside;
    }
}
