/*
 * Base for broadcast receivers: onReceive initializes Sense360Internal with the given context,
 * stops it and returns on Android P or later, and otherwise passes non-null intents to the
 * subclass's receive. Any Exception from these steps, including from receive, is caught and
 * traced.
 */
package com.talvato.android.quinoa.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Default starter class for a BroadcastReceiver. Sets up the tracer automatically.
 *
 */
public abstract class BaseReceiver extends BroadcastReceiver {

    protected final Tracer tracer;

    public BaseReceiver(String name) {
        tracer = new Tracer(name);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            initSense360(context);
            // Init runs before this check, so on P or later the SDK is initialized and then
            // stopped at once.
            if (ServiceController.isAndroidPOrLater()) {
                Sense360Internal.stop(context);
                return;
            }

            if (intent != null) {
                receive(context, intent);
            } else {
                tracer.traceWarning("Intent is null. Skipping execution...");
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    public abstract void receive(Context context, Intent intent);

    void initSense360(Context context) {
        Sense360Internal.init(context);
    }
}
