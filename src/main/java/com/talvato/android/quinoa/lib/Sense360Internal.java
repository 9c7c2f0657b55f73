/*
 * Keeps the process-wide application context, which init sets and Sense360, Tracer and stop read,
 * and runs the stop sequence. The field is volatile, so a context set on one thread is seen on
 * others. It stays null until init receives a non-null context, so getApplicationContext can
 * return null before that.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;

import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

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
            // Falls back to the given context when it reports no application context. A null
            // context leaves the stored one unchanged.
            applicationContext = appContext != null ? appContext : context;
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Marks the SDK stopped, cancels its scheduled work and stops its collection and location
     * updates.
     */
    public static void stop(Context context) {
        init(context);
        QuinoaContext quinoaContext = new QuinoaContext(applicationContext);
        // The SDK is marked stopped first, so SenseJobService jobs started after this see
        // isSdkStarted as false and skip their work.
        new SdkManager(quinoaContext).setSdkStarted(false);
        createPeriodicServiceScheduler(quinoaContext).disableAll();
        VisitDetectorBuilder.build(quinoaContext).stop();
        quinoaContext.getContext().stopService(quinoaContext.createIntent(ContinuousEventsService.class));
    }

    static PeriodicServiceScheduler createPeriodicServiceScheduler(QuinoaContext quinoaContext) {
        // Each call builds a new scheduler and new helpers; none are kept.
        return new PeriodicServiceScheduler(quinoaContext, quinoaContext.getAlarmManager(), quinoaContext.getGcmNetworkManager(),
                new ScheduledServiceManager(quinoaContext, new TimeHelper()),
                new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator()),
                new DataCollectionVerification(quinoaContext));
    }
}
