/*
 * Reports whether each of several optional libraries is present at runtime by resolving one of its
 * classes. Touching a class literal forces that class to load, and a library that is missing from
 * the app raises NoClassDefFoundError, which each method catches and turns into false. Each check
 * is independent, and none of them caches its result.
 */
package com.talvato.android.quinoa.lib;

import com.google.android.gms.a.a_2;
import com.google.android.gms.gcm.b_2;
import com.google.android.gms.location.k;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okio.Okio;

public class LibraryChecker {
    public boolean gsonExists() {
        boolean gsonExists = false;
        try {
            // A missing library makes this throw before the flag is set, so the method returns
            // false.
            Gson.class.getName();
            gsonExists = true;
        } catch (NoClassDefFoundError err) {
        }
        return gsonExists;
    }

    public boolean okioExists() {
        boolean okioExists = false;
        try {
            Okio.class.getName();
            okioExists = true;
        } catch (NoClassDefFoundError err) {
        }
        return okioExists;
    }

    public boolean okHttpExists() {
        boolean okHttpExists = false;
        try {
            OkHttpClient.class.getName();
            okHttpExists = true;
        } catch (NoClassDefFoundError err) {
        }
        return okHttpExists;
    }

    public boolean gpsLocationModuleExists() {
        boolean locationExists = false;
        try {
            k.class.getName();
            locationExists = true;
        } catch (NoClassDefFoundError err) {

        }
        return locationExists;
    }

    public boolean gpsGcmModuleExists() {
        boolean gcmExists = false;
        try {
            b_2.class.getName();
            gcmExists = true;
        } catch (NoClassDefFoundError err) {

        }
        return gcmExists;
    }

    public boolean awarenessModuleExists() {
        // Starts at true and is cleared in the catch, which yields the same true or false results
        // as the other checks.
        boolean awarenessExists = true;
        try {
            a_2.class.getName();
        } catch (NoClassDefFoundError err) {
            awarenessExists = false;
        }
        return awarenessExists;
    }
}
