package com.talvato.android.quinoa.lib.heartbeat;

import android.app.Application;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;

/** Schedules the SDK's periodic work as the collector does. */
final class PeriodicSchedulerAccess {

    private PeriodicSchedulerAccess() {
    }

    static void enableAll(Application app) {
        QuinoaContext quinoaContext = new QuinoaContext(app);
        new PeriodicServiceScheduler(quinoaContext, quinoaContext.getAlarmManager(), quinoaContext.getGcmNetworkManager(),
                new ScheduledServiceManager(quinoaContext, new TimeHelper()),
                new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator()),
                new DataCollectionVerification(quinoaContext)).enableAll();
    }
}
