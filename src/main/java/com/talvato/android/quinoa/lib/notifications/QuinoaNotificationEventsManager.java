/*
 * Persists pending notification events as one JSON string in multi-process shared preferences.
 * Each change reads the whole set, edits it in memory and writes it all back. A static lock spans
 * every instance in the process, so one read-modify-write is not interleaved with another. Gson
 * rebuilds the set through a HashSet type token, and the event's value equality drops duplicates
 * and finds events to remove.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.talvato.android.quinoa.lib.GlobalGson;
import com.talvato.android.quinoa.lib.QuinoaContext;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the notification events that are not uploaded yet.
 */
public class QuinoaNotificationEventsManager {

    static final String STORE = "QuinoaNotificationEvents";
    static final String EVENTS_KEY = "events";
    /**
     * Naming HashSet makes Gson build a mutable HashSet that add and remove can change.
     */
    private static final Type EVENTS_TYPE = new TypeToken<HashSet<QuinoaNotificationEvent>>() {
    }.getType();
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    public QuinoaNotificationEventsManager(QuinoaContext quinoaContext) {
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(STORE);
    }

    public void saveNotificationEvent(QuinoaNotificationEvent event) {
        synchronized (LOCK) {
            // getAllNotificationEvents takes LOCK again; this is allowed because Java monitors are
            // reentrant.
            Set<QuinoaNotificationEvent> events = getAllNotificationEvents();
            // Adding an event equal to one already kept leaves the set unchanged.
            events.add(event);
            store(events);
        }
    }

    public Set<QuinoaNotificationEvent> getAllNotificationEvents() {
        synchronized (LOCK) {
            String json = preferences.getString(EVENTS_KEY, null);
            Set<QuinoaNotificationEvent> events = json != null ? GlobalGson.INSTANCE.<Set<QuinoaNotificationEvent>>fromJson(json, EVENTS_TYPE) : null;
            // Returns an empty set when nothing is stored or the JSON decodes to null, so callers
            // never get null. The set is newly decoded on each call, so changing it does not touch
            // storage until store runs.
            return events != null ? events : new HashSet<QuinoaNotificationEvent>();
        }
    }

    public void removeNotificationEvent(QuinoaNotificationEvent event) {
        synchronized (LOCK) {
            Set<QuinoaNotificationEvent> events = getAllNotificationEvents();
            events.remove(event);
            store(events);
        }
    }

    private void store(Set<QuinoaNotificationEvent> events) {
        preferences.edit().putString(EVENTS_KEY, GlobalGson.INSTANCE.toJson(events)).commit();
    }
}
