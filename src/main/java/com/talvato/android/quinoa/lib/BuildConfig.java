package com.talvato.android.quinoa.lib;

import android.os.Build;

import java.util.concurrent.TimeUnit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.talvato.android.quinoa.lib";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 385;
    public static final String VERSION_NAME = "3.8.5";
    // HoneyBadger API Key
    public static final String HONEYBADGER_KEY = "YOUR_HONEYBADGER_KEY";
    // Tasks flags
    public static final int GCM_TASK_FIRST_FIRE_MIN_SECS = 5;
    // Periodic task frequencies
    public static final long DEFAULT_ERROR_UPLOAD_INTERVAL_SECS = TimeUnit.DAYS.toSeconds(1);
    public static final long DEFAULT_EVENT_UPLOAD_INTERVAL_SECS = TimeUnit.HOURS.toSeconds(8);
    public static final long DEFAULT_HEARTBEAT_INTERVAL_SECS = TimeUnit.HOURS.toSeconds(1);
    public static final long DEFAULT_USER_ID_GUARD_INTERVAL_SECS = TimeUnit.HOURS.toSeconds(12);
    public static final long DEFAULT_CONFIG_UPDATE_INTERVAL_SECS = TimeUnit.HOURS.toSeconds(12);
    public static final long DEFAULT_PERSONALIZED_PLACES_IDENTIFY_INTERVAL_SECS = TimeUnit.DAYS.toSeconds(1);
    public static final long DEFAULT_NOTIFICATION_EVENTS_CHECKER_INTERVAL_SECS = TimeUnit.DAYS.toSeconds(1);
    public static final long DEFAULT_VISIT_ANNOTATION_INTERVAL_SECS = TimeUnit.HOURS.toSeconds(8);
    public static final long NOTIFICATION_CHECKER_INTERVAL_SECS = TimeUnit.DAYS.toSeconds(2);
    // Minimum supported Android version
    public static final int MIN_SUPPORTED_ANDROID_VERSION = Build.VERSION_CODES.JELLY_BEAN;
}
