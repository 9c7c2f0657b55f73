/*
 * Builds GCM Network Manager one-off and periodic task requests with fixed settings: not
 * persisted, no charging required and a fixed required-network value. The shorter overloads fill
 * in defaults and hand off to the full one-off or periodic builder. One-off tags get a suffix so
 * they differ from a periodic tag with the same base.
 */
package com.talvato.android.quinoa.lib.helpers;

import android.os.Bundle;

import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;

public final class GcmNetworkManagerHelper {

    /**
     * Appended to one-off tags only; for example, "HeartbeatTask" becomes "HeartbeatTask.oneoff",
     * while a periodic task keeps "HeartbeatTask".
     */
    public static final String ONEOFF_TASK_SUFFIX = ".oneoff";

    public static final long MIN_WINDOW_START_SECS = 0;
    public static final long MIN_FIRST_FIRE_SECS = 5L; // Minimum of 5 seconds

    private static final boolean PERSISTED = false;
    private static final int REQUIRED_NETWORK = 0;
    private static final boolean REQUIRES_CHARGING = false;

    private GcmNetworkManagerHelper() {
    }

    public static OneoffTask buildOneoffTask(Class taskClass, String tag) {
        return buildOneoffTask(taskClass, tag, null);
    }

    public static OneoffTask buildOneoffTask(Class taskClass, String tag, Bundle extras) {
        // The defaults give a window of 0 to 5 seconds, and the updateCurrent argument receives
        // REQUIRES_CHARGING, which is false.
        return buildOneoffTask(taskClass, tag, extras, MIN_WINDOW_START_SECS, MIN_FIRST_FIRE_SECS, REQUIRES_CHARGING);
    }

    public static OneoffTask buildOneoffTask(Class taskClass, String tag, long windowStart, long windowEnd, boolean updateCurrent) {
        return buildOneoffTask(taskClass, tag, null, windowStart, windowEnd, updateCurrent);
    }

    public static OneoffTask buildOneoffTask(Class taskClass, String tag, Bundle extras, long windowStart, long windowEnd, boolean updateCurrent) {
        // Any window ending at or before 5 seconds is replaced by 0 to 5, so windowStart 2 with
        // windowEnd 3 becomes 0 to 5, as does windowEnd 5; windowEnd 60 keeps the caller's window,
        // start included.
        if (windowEnd <= MIN_FIRST_FIRE_SECS) {
            // Correct the scheduling window (if needed)
            windowStart = MIN_WINDOW_START_SECS;
            windowEnd = MIN_FIRST_FIRE_SECS;
        }

        return new OneoffTask.a_2()
                .a(taskClass)
                .a(tag + ONEOFF_TASK_SUFFIX)
                .b(REQUIRES_CHARGING)
                .a(PERSISTED)
                .a(REQUIRED_NETWORK)
                .a(windowStart, windowEnd)
                .c(updateCurrent)
                .a(extras)
                .b();
    }

    public static PeriodicTask buildPeriodicTask(Class taskClass, String tag, long period) {
        // updateCurrent defaults to false, and the period is passed through unchanged, with no
        // minimum applied as there is for one-off windows.
        return buildPeriodicTask(taskClass, tag, period, false);
    }

    public static PeriodicTask buildPeriodicTask(Class taskClass, String tag, long period, boolean updateCurrent) {
        return new PeriodicTask.a_2()
                .a(taskClass)
                .a(tag)
                .b(REQUIRES_CHARGING)
                .a(PERSISTED)
                .a(REQUIRED_NETWORK)
                .a(period)
                .c(updateCurrent)
                .b();
    }

}
