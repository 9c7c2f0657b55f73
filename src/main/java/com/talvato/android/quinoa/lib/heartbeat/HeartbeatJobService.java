/*
 * Runs the heartbeat as a platform JobService job: doWork reads the repeat interval from the job
 * extras, builds a PeriodicServiceScheduler and, only on API levels 22 and 23, schedules the next
 * delayed heartbeat itself. It then loads the sensor config; without one it finishes the job with
 * no heartbeat, otherwise it builds a HeartbeatLogger and HeartbeatTask the same way
 * HeartbeatGcmService does and runs the task once. Every path ends in jobFinished with false, so
 * the job result never asks the platform to run it again.
 */
package com.talvato.android.quinoa.lib.heartbeat;

import android.app.AlarmManager;
import android.app.job.JobParameters;
import android.os.Build;
import android.os.PersistableBundle;

import com.google.android.gms.gcm.b_2;
import com.talvato.android.quinoa.lib.GeneralEventLogger;
import com.talvato.android.quinoa.lib.GenericEventItemSource;
import com.talvato.android.quinoa.lib.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.SenseJobService;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.UserDataManager;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.components.heartbeat.HeartbeatEventDataBuilder;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;

public class HeartbeatJobService extends SenseJobService {

    public static final String TAG = HeartbeatJobService.class.getSimpleName();

    /**
     * A stopped run is dropped rather than retried; on API 22 and 23 the next run may already be
     * scheduled if doWork got past its rescheduling step.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        //return true if job needs to be rescheduled
        return false;
    }

    @Override
    public void doWork(JobParameters params) {
        tracer.trace("Heartbeat job");
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.SERVICE_START, getClass(), "run");

        PersistableBundle extras = params.getExtras();
        // The default is 28800 seconds converted through TimeConstants.MILLISECOND; getLong keeps
        // it when the extras lack the key, and the null check covers jobs scheduled without
        // extras.
        long interval = TimeConstants.MILLISECOND.fromSeconds(28800L); // default to 8 hours
        if (extras != null) {
            interval = extras.getLong("SenseJobService_job.interval.bundle.key", interval);
        }

        QuinoaContext quinoaContext = getQuinoaContext();
        PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler(quinoaContext);

        // True only for SDK 22 and 23. Rescheduling happens before the config check, so a run
        // skipped for missing config still sets up the next one; on other versions this method
        // schedules nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // reschedule the job with the same period
            tracer.trace("rescheduling Heartbeat in " + interval + "s");
            periodicServiceScheduler.scheduleDelayedJobHeartbeat(interval);
        }

        // Skip the heartbeat while no config is available.
        SensorConfigSettings configSettings = loadConfig(quinoaContext);
        // A missing config ends the job at once: no heartbeat is logged and HeartbeatTask saves no
        // execution time.
        if (configSettings == null) {
            tracer.trace("No config found heartbeat job skipped.");
            jobFinished(params, false);
        } else {
            HeartbeatLogger heartbeatLogger = getHeartbeatLogger(quinoaContext);
            HeartbeatTask heartbeatTask = getHeartbeatTask(quinoaContext, heartbeatLogger);
            boolean success = heartbeatTask.doJob();
            tracer.trace("Success: " + success);
            GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, getClass(), "runTask", "success: " + success);
            // Passing false also when success is false means a disabled or failed heartbeat is not
            // retried through the job result.
            jobFinished(params, false);
        }
    }

    HeartbeatLogger getHeartbeatLogger(QuinoaContext quinoaContext) {
        return HeartbeatLogger.build(GeneralEventLogger.INSTANCE, quinoaContext, ConfigProvider.INSTANCE,
                new HeartbeatEventDataBuilder());
    }

    GenericEventItemSource getEventItemSource(AppContext appContext) {
        return new GenericEventItemSource(appContext, TAG);
    }

    HeartbeatTask getHeartbeatTask(QuinoaContext quinoaContext, HeartbeatLogger heartbeatLogger) {
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager =
                new ScheduledServiceManager(quinoaContext, timeHelper);
        return new HeartbeatTask(heartbeatLogger, scheduledServiceManager);
    }

    /**
     * Builds every collaborator anew, including its own ScheduledServiceManager and TimeHelper,
     * separate from those that getHeartbeatTask makes; the alarm manager and the GCM network
     * manager both come from quinoaContext.
     */
    PeriodicServiceScheduler createPeriodicServiceScheduler(QuinoaContext quinoaContext) {
        AlarmManager alarmManager = quinoaContext.getAlarmManager();
        b_2 gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator());
        return new PeriodicServiceScheduler(quinoaContext, alarmManager, gcmNetworkManager,
                scheduledServiceManager, quinoaNotificationManager, new DataCollectionVerification(quinoaContext));
    }

    UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }


    /**
     * Same construction as in HeartbeatGcmService: configSettings must be non-null because its
     * config id is read first.
     */
    AppContext getApplicationContext(QuinoaContext quinoaContext, SensorConfigSettings configSettings, UserDataManager userDataManager) {
        return new AppContext.Builder(configSettings.getConfigId(), quinoaContext.getAppId(),
                quinoaContext.getAppVersion(), userDataManager.getUserId(), ParentEventTypes.GENERAL)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                .build();
    }
}
