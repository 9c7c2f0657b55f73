/*
 * Keeps up to MAX_ERRORS of the most recent errors as one Gson JSON string in a SharedPreferences
 * store. recordError turns a Throwable into an ErrorEvent, reads the stored queue, appends the
 * event, drops the oldest and writes the queue back. getErrorsAndClear reads the queue, deletes
 * the key and returns the events. Both run under one static lock, so their read-modify-write steps
 * never interleave, even across instances.
 */
package com.talvato.android.quinoa.lib.errors;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvato.android.quinoa.lib.GlobalGson;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.errors.upload.fields.BacktraceLineField;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;

/**
 * Simple Error Manager.
 */
public class ErrorManager {
    private static final Type ERROR_EVENT_TYPE = new TypeToken<ArrayDeque<ErrorEvent>>() {
    }.getType();
    /**
     * Static so every instance, all of which share the same preferences key, serializes on one
     * monitor.
     */
    private static final Object LOCK = new Object();

    static final String ERROR_STORE = "sense360_errors";
    static final String ERROR_KEY = "errors";
    static final int MAX_ERRORS = 5;
    public final static String UTC_TZ_ID = "UTC";
    /**
     * The ZZ pattern ends the string with a numeric offset. Because the zone is set to UTC, that
     * offset is always +0000.
     */
    public final static String DATE_FORMAT_QUINOA_SERVICE_COMPAT = "yyyy-MM-dd HH:mm:ss ZZ";

    private final SimpleDateFormat dateFormat;
    private final SharedPreferences reader;
    private final String appId;
    private final String appVersion;

    public ErrorManager(@NonNull QuinoaContext context) {
        reader = context.getSharedPreferences(ERROR_STORE);
        appId = context.getAppId();
        appVersion = context.getAppVersion();
        dateFormat = new SimpleDateFormat(DATE_FORMAT_QUINOA_SERVICE_COMPAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone(UTC_TZ_ID));
    }

    /**
     * Adds the current error information to the current known error list, enforcing a maximum number, some basic remove policy, and writes to file.
     *
     * @return the newly added error
     */
    public ErrorEvent recordError(@NonNull Throwable throwable, @NonNull ErrorType errorType) {
        ErrorEvent errorEvent;
        synchronized (LOCK) {
            Queue<ErrorEvent> errors = getExistingErrors();

            // The timestamp is taken inside the lock, at the moment the error is converted.
            errorEvent = convertToErrorEvent(throwable, errorType, "3.8.5", appVersion, appId);
            errors.offer(errorEvent);
            // The queue is first in, first out. With five events stored, a sixth one evicts the
            // oldest, leaving five.
            if (errors.size() > MAX_ERRORS) {
                errors.poll();
            }

            storeErrors(errors);
        }
        return errorEvent;
    }

    /**
     * Gets the error events which are ready for uploading to quinoa service and clears the current store
     */
    public ErrorEvent[] getErrorsAndClear() {
        ErrorEvent[] errorsList;
        synchronized (LOCK) {
            Queue<ErrorEvent> existingErrors = getExistingErrors();

            SharedPreferences.Editor editor = reader.edit();
            // commit writes synchronously. The returned array comes from the queue read before the
            // removal, so no event is lost.
            editor.remove(ERROR_KEY).commit();

            errorsList = existingErrors.toArray(new ErrorEvent[existingErrors.size()]);
        }
        return errorsList;
    }

    @NonNull
    private Queue<ErrorEvent> getExistingErrors() {
        String json = reader.getString(ERROR_KEY, "");

        Queue<ErrorEvent> existingErrors;
        if (!TextUtils.isEmpty(json)) {
            Gson gson = GlobalGson.INSTANCE;
            // The TypeToken restores the stored JSON as an ArrayDeque of events.
            existingErrors = gson.fromJson(json, ERROR_EVENT_TYPE);
        } else {
            existingErrors = new ArrayDeque<>(MAX_ERRORS);
        }
        return existingErrors;
    }

    @NonNull
    private ErrorEvent convertToErrorEvent(@NonNull Throwable throwable, @NonNull ErrorType errorType, @NonNull String sdkVersion, @NonNull String appVersion, @NonNull String appId) {
        BacktraceLineField[] backtrace = convertBacktrace(throwable.getStackTrace());
        // A null exception message yields the prefix followed by "null".
        String message = errorType.getPrefix() + throwable.getMessage();

        // Only the simple class name is kept, so the package is dropped.
        return new ErrorEvent(backtrace, throwable.getClass().getSimpleName(), message, errorType.getTag(),
                sdkVersion, appVersion, appId, getFormattedDate(new Date()));
    }

    @VisibleForTesting
    protected String getFormattedDate(Date date) {
        return dateFormat.format(date);
    }

    @NonNull
    private BacktraceLineField[] convertBacktrace(@NonNull StackTraceElement[] stackTrace) {
        // Copying starts one frame before the first com.talvato frame and keeps at most
        // MAX_ERRORS frames. For example, a first match at 3 copies frames 2 to 6. A match at 0,
        // or no match at all, starts at 0.
        int firstSense360Index = findFirstSense360Index(stackTrace) - 1;

        if (firstSense360Index < 0) {
            firstSense360Index = 0;
        }

        List<BacktraceLineField> lines = new ArrayList<>(10);
        for (int i = firstSense360Index, len = stackTrace.length, added = 0; i < len && added < MAX_ERRORS; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];

            // The line number is stored as text. Negative values, as reported for unknown or
            // native frames, are kept as they are.
            lines.add(new BacktraceLineField(stackTraceElement.getFileName(), Integer.toString(stackTraceElement.getLineNumber()), stackTraceElement.getMethodName()));
            added++;
        }
        return lines.toArray(new BacktraceLineField[lines.size()]);
    }

    private int findFirstSense360Index(@NonNull StackTraceElement[] stackTrace) {
        int firstSense360Index = 0;
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            // The first matching frame wins. A match at frame 0 and no match at all both return 0.
            if (stackTraceElement.getClassName().startsWith("com.talvato")) {
                firstSense360Index = i;
                break;
            }
        }
        return firstSense360Index;
    }

    private void storeErrors(@NonNull Queue<ErrorEvent> errors) {
        SharedPreferences.Editor editor = reader.edit();
        Gson gson = GlobalGson.INSTANCE;
        String json = gson.toJson(errors);
        editor.putString(ERROR_KEY, json);
        editor.commit();
    }
}
