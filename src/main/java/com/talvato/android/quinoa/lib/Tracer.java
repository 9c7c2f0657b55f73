package com.talvato.android.quinoa.lib;

import android.util.Log;

/**
 * The SDK's log. Plain traces show only while tracing is enabled; warnings and errors always show.
 */
public class Tracer {

    private static final String LOG_TAG = "Sense360";
    private static volatile boolean enabled = BuildConfig.DEBUG;

    private final String tag;

    public Tracer(String tag) {
        this.tag = tag;
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public void trace(String message) {
        if (enabled) {
            Log.d(LOG_TAG, tag + ": " + message);
        }
    }

    public void traceProductionDebugLog(String message) {
        Log.i(LOG_TAG, tag + ": " + message);
    }

    public void traceWarning(String message) {
        Log.w(LOG_TAG, tag + ": " + message);
    }

    public void traceWarning(String message, Exception exception) {
        Log.w(LOG_TAG, tag + ": " + message, exception);
    }

    public void traceError(Throwable throwable) {
        Log.e(LOG_TAG, tag + ": " + throwable, throwable);
    }
}
