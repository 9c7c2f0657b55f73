/*
 * Maps a settings string to one of the Notification.DEFAULT_* flag values and uses all defaults
 * when the string names no constant.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;

import java.util.Locale;

/**
 * Enum to translate from settings to notification default values
 */
enum NotificationAlertType {
    DEFAULT_ALL(Notification.DEFAULT_ALL),
    DEFAULT_LIGHTS(Notification.DEFAULT_LIGHTS),
    DEFAULT_SOUND(Notification.DEFAULT_SOUND),
    DEFAULT_VIBRATE(Notification.DEFAULT_VIBRATE);

    private int defaults;

    NotificationAlertType(int defaults) {
        this.defaults = defaults;
    }

    public static NotificationAlertType fromName(String name) {
        NotificationAlertType notificationAlertType;
        try {
            // Uppercasing with the US locale makes the match case-insensitive, so "sound" gives
            // DEFAULT_SOUND. A null name or an unknown one such as "blink" throws inside the try
            // and falls back to DEFAULT_ALL.
            notificationAlertType = NotificationAlertType.valueOf(name.toUpperCase(Locale.US));
        } catch (Exception e) {
            notificationAlertType = DEFAULT_ALL;
        }
        return notificationAlertType;
    }

    public int getDefaults() {
        return defaults;
    }
}
