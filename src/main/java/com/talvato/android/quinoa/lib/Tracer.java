/*
 * Writes every log line under one "Sense360" tag, with the instance's own tag as a prefix. trace
 * writes only while the static enabled flag is on; the flag starts as BuildConfig.DEBUG and
 * changes through setEnabled. traceError also records the throwable through ErrorManager and logs
 * it as an ERROR event through GeneralEventLogger, once Sense360Internal has an application
 * context.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.util.Log;

import com.talvato.android.quinoa.lib.errors.ErrorEvent;
import com.talvato.android.quinoa.lib.errors.ErrorEventData;
import com.talvato.android.quinoa.lib.errors.ErrorManager;
import com.talvato.android.quinoa.lib.errors.ErrorType;

import java.util.Date;

/**
 * The SDK's log. Plain traces show only while tracing is enabled; warnings always show; errors are
 * also kept by {@link ErrorManager} and recorded as ERROR events.
 */
public class Tracer {

    private static final String LOG_TAG = "Sense360";
    /**
     * Volatile so a setEnabled call on one thread is seen by all.
     */
    private static volatile boolean enabled = BuildConfig.DEBUG;
    /**
     * A per-thread marker that is non-null while this thread is recording an error.
     */
    private static final ThreadLocal<Boolean> RECORDING = new ThreadLocal<Boolean>();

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
        // An error while recording an error is only logged, never recorded again.
        if (RECORDING.get() != null) {
            return;
        }
        // The marker is set before recording and removed in finally. A traceError reached from
        // inside ErrorManager or GeneralEventLogger on this thread therefore only logs, and the
        // marker never carries over to later calls.
        RECORDING.set(Boolean.TRUE);
        try {
            Context context = Sense360Internal.getApplicationContext();
            // Before Sense360Internal.init has a context, the error is only logged.
            if (context != null) {
                ErrorEvent errorEvent = new ErrorManager(new QuinoaContext(context)).recordError(throwable, ErrorType.ERROR);
                GeneralEventLogger.INSTANCE.log(new ErrorEventData(new Date(), errorEvent), false);
            }
        } catch (Exception e) {
            // A failure while recording is logged with Log.e directly, not through traceError.
            Log.e(LOG_TAG, tag + ": failed to record error", e);
        } finally {
            RECORDING.remove();
        }
    }
}
