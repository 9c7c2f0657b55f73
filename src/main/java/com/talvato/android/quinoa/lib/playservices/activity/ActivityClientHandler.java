package com.talvato.android.quinoa.lib.playservices.activity;

import android.app.PendingIntent;

/**
 * Asks Play services for activity-recognition updates delivered to a pending intent.
 */
public interface ActivityClientHandler {
    void startMonitoringActivity(long detectionIntervalMillis, PendingIntent pendingIntent);

    void stopMonitoringActivity(PendingIntent pendingIntent);
}
