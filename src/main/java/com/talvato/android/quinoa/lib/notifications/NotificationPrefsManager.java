/*
 * Stores notification preferences as a single JSON string under one key in a multi-process
 * SharedPreferences store and reads that string back into NotificationPrefs.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.GlobalGson;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.notifications.external.NotificationPrefs;

public class NotificationPrefsManager {

    static final String PREFS_KEY = "notification_prefs";
    static final String PREFS_STORE = "NotificationPrefsManager";
    private SharedPreferences preferences;

    public NotificationPrefsManager(QuinoaContext context) {
        this.preferences = context.getMultiProcessSharedPreferences(PREFS_STORE);
    }

    public boolean saveNotificationPrefs(NotificationPrefs notificationPrefs) {
        String json = GlobalGson.INSTANCE.toJson(notificationPrefs);
        // commit writes synchronously, and its result tells the caller whether the write
        // succeeded.
        return preferences.edit().putString(PREFS_KEY, json).commit();
    }

    NotificationPrefs getNotificationPrefs() {
        NotificationPrefs notificationPrefs;
        String json = preferences.getString(PREFS_KEY, null);
        // If nothing has been saved yet, the method returns the INVALID_NOTIFICATION_PREFS
        // constant instead of null.
        if (json == null) {
            notificationPrefs = NotificationPrefs.INVALID_NOTIFICATION_PREFS;
        } else {
            notificationPrefs =
                    GlobalGson.INSTANCE.fromJson(json, NotificationPrefs.class);
        }

        return notificationPrefs;
    }
}
