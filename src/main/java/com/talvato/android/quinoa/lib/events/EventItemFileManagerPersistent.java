/*
 * Keeps two values for one recorder name in multi-process shared preferences: the base name of the
 * file being written and the time that file was started. Every process that shares the store
 * therefore sees the same current file, and EventItemFile reads both values to decide when to
 * start a new file.
 */
package com.talvato.android.quinoa.lib.events;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Remembers, across processes, which file a named recorder currently writes to.
 */
public class EventItemFileManagerPersistent {

    static final String STORE = "EventItemFileManager";

    private final SharedPreferences preferences;
    private final String name;

    public EventItemFileManagerPersistent(QuinoaContext quinoaContext, String name) {
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(STORE);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when no file was started yet.
     */
    public String getCurrentFileName() {
        return preferences.getString(name + "_current_file", null);
    }

    public void setCurrentFileName(String fileName) {
        // The name and start time are saved together with commit, which writes them before
        // returning.
        preferences.edit().putString(name + "_current_file", fileName).putLong(name + "_started_at", System.currentTimeMillis()).commit();
    }

    public long getCurrentFileStartTime() {
        return preferences.getLong(name + "_started_at", 0L);
    }
}
