/*
 * Base for IntentService subclasses that runs each intent through a guarded pipeline. onCreate
 * initializes Sense360Internal, and onHandleIntent then drops null intents. On Android P or later
 * it stops the SDK and returns; otherwise it checks SdkManager.isSdkStarted before running
 * handleIntent through an IntentServiceRunnable. Errors at each stage go to the shared tracer
 * instead of reaching the framework. Subclasses supply handleIntent, and the non-private factory
 * methods build new objects on every call so they can be overridden.
 */
package com.talvato.android.quinoa.lib;

import android.app.IntentService;
import android.content.Intent;

/**
 * Default starter class for an IntentService. Sets up the tracer automatically.
 *
 */
public abstract class BaseIntentService extends IntentService {

    /**
     * Built from the constructor argument, which IntentService also uses to name its worker
     * thread, so traces carry the same name.
     */
    protected final Tracer tracer;

    public BaseIntentService(String name) {
        super(name);
        tracer = new Tracer(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A failed init is only traced; the service still runs and onHandleIntent proceeds later
        // without knowing init failed.
        try {
            initSense360();
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            tracer.traceWarning("Intent is null. Skipping execution...");
            return;
        }
        try {
            // The P check comes before the SDK state check, so on P or later the SDK is stopped
            // even if it was started, and no intent is handled there.
            if (ServiceController.isAndroidPOrLater()) {
                tracer.traceWarning("On Android P. Skipping execution...");
                Sense360Internal.stop(this.getApplicationContext());
                return;
            }

            // A new QuinoaContext and SdkManager are built for every intent; nothing is kept
            // between intents in this class.
            SdkManager sdkManager = getSdkManager(getQuinoaContext());
            if (sdkManager.isSdkStarted()) {
                Runnable runnable = getRunnable(intent);
                // handleIntent runs on the service's worker thread, so this method returns when it
                // ends. Intents are therefore handled one at a time.
                runnable.run();
            } else {
                tracer.traceWarning("SDK is in stopped state but service was started. Skipping execution...");
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    /**
     * Returns a new runnable per intent that holds the intent and calls back into this service's
     * handleIntent.
     */
    Runnable getRunnable(Intent intent) {
        return new IntentServiceRunnable(intent);
    }

    protected abstract void handleIntent(Intent intent);

    void initSense360() {
        Sense360Internal.init(getApplicationContext());
    }

    public QuinoaContext getQuinoaContext() {
        return new QuinoaContext(getApplicationContext());
    }

    protected SdkManager getSdkManager(QuinoaContext context) {
        return new SdkManager(context);
    }

    protected class IntentServiceRunnable implements Runnable {

        private final Intent intent;

        protected IntentServiceRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            try {
                handleIntent(intent);
            } catch (Exception e) {
                tracer.traceError(e);
            } catch (IncompatibleClassChangeError e) {
                tracer.traceError(new Exception(e));
            }
        }
    }
}
