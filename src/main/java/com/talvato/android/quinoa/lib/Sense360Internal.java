package com.talvato.android.quinoa.lib;

import android.content.Context;

/**
 * The SDK's process-wide state: the application context every part reaches, and stopping.
 */
public final class Sense360Internal {

    private static volatile Context applicationContext;

    private Sense360Internal() {
    }

    public static void init(Context context) {
        if (context != null) {
            Context appContext = context.getApplicationContext();
            applicationContext = appContext != null ? appContext : context;
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Marks the SDK stopped.
     */
    public static void stop(Context context) {
        init(context);
        new SdkManager(new QuinoaContext(applicationContext)).setSdkStarted(false);
    }
}
