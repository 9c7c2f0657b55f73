/*
 * On Android O and later, registers one notification channel under a fixed id, and on every
 * version returns that id so it can be given to a Notification.Builder.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Makes the notification channel surveys are posted on (Android O and later).
 */
public class NotificationChannelCreator {

    /**
     * Every call uses this one id, and the platform keeps one channel per id, so later calls with
     * another name reuse that channel instead of adding one.
     */
    public static final String CHANNEL_ID = "sense360_surveys";

    private final NotificationManager notificationManager;

    public NotificationChannelCreator(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public String createChannel(String channelName) {
        // On older versions nothing is created, but the id is still returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return CHANNEL_ID;
    }
}
