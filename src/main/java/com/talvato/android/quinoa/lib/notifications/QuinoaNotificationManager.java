/*
 * Stores at most one survey notification, as JSON under a single key in multi-process shared
 * preferences. Saving a valid notification overwrites the last one, and loading parses it back.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.GlobalGson;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Keeps the survey notification the last config brought.
 */
public class QuinoaNotificationManager {

    static final String STORE = "QuinoaNotificationManager";
    static final String NOTIFICATION_KEY = "notification";

    private final SharedPreferences preferences;
    private final QuinoaNotificationValidator validator;

    public QuinoaNotificationManager(QuinoaContext quinoaContext, QuinoaNotificationValidator validator) {
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(STORE);
        this.validator = validator;
    }

    /**
     * An invalid notification is not kept.
     */
    public boolean saveNotification(QuinoaNotification notification) {
        // Validity needs a non-empty id, title, text and survey URL. Expiry is not checked here,
        // so a complete but expired notification is still stored.
        if (!validator.isValid(notification)) {
            return false;
        }
        // Returns commit's result, so false also means the write failed.
        return preferences.edit().putString(NOTIFICATION_KEY, GlobalGson.INSTANCE.toJson(notification)).commit();
    }

    /**
     * Null when none is kept.
     */
    public QuinoaNotification loadNotification() {
        String json = preferences.getString(NOTIFICATION_KEY, null);
        // The stored JSON is parsed as it is, without validating it again.
        return json != null ? GlobalGson.INSTANCE.fromJson(json, QuinoaNotification.class) : null;
    }
}
