/*
 * Sets up and tears down the SDK's recurring background work. enableAll hands a periodic config
 * download task to gcmNetworkManager, adding a one-off task when the config is due, schedules the
 * heartbeat according to the API level, and sets repeating RTC wakeup alarms for broadcast
 * receivers, skipping any alarm whose PendingIntent already exists. disableAll passes the same
 * tags back to gcmNetworkManager and cancels the job and the alarms. Alarms are found through
 * buildAlarmIntent, and the heartbeat job through its fixed id.
 */
package com.talvato.android.quinoa.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.google.android.gms.gcm.b_2;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadService;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.heartbeat.HeartbeatGcmService;
import com.talvato.android.quinoa.lib.heartbeat.HeartbeatJobService;
import com.talvato.android.quinoa.lib.helpers.GcmNetworkManagerHelper;
import com.talvato.android.quinoa.lib.notifications.NotificationCheckerReceiver;
import com.talvato.android.quinoa.lib.notifications.NotificationEventsCheckerReceiver;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;

import java.util.List;

/**
 * Schedules the SDK's periodic work: config download and heartbeat as tasks/jobs, the user-id
 * guard and the notification checkers as alarms. Work already scheduled is kept.
 */
public class PeriodicServiceScheduler {

    /**
     * Key under which the heartbeat interval in milliseconds is put into the job extras, for both
     * the periodic and the delayed job.
     */
    public static final String JOB_INTERVAL_KEY = "SenseJobService_job.interval.bundle.key";
    /**
     * One id for every heartbeat job, so scheduling again replaces the pending job and a single
     * cancel removes it.
     */
    static final int HEARTBEAT_JOB_ID = 360001;

    private final QuinoaContext quinoaContext;
    private final AlarmManager alarmManager;
    private final b_2 gcmNetworkManager;
    private final ScheduledServiceManager scheduledServiceManager;
    private final QuinoaNotificationManager quinoaNotificationManager;
    private final DataCollectionVerification dataCollectionVerification;

    public PeriodicServiceScheduler(QuinoaContext quinoaContext, AlarmManager alarmManager, b_2 gcmNetworkManager,
            ScheduledServiceManager scheduledServiceManager, QuinoaNotificationManager quinoaNotificationManager,
            DataCollectionVerification dataCollectionVerification) {
        this.quinoaContext = quinoaContext;
        this.alarmManager = alarmManager;
        this.gcmNetworkManager = gcmNetworkManager;
        this.scheduledServiceManager = scheduledServiceManager;
        this.quinoaNotificationManager = quinoaNotificationManager;
        this.dataCollectionVerification = dataCollectionVerification;
    }

    public void enableAll() {
        long configIntervalSecs = BuildConfig.DEFAULT_CONFIG_UPDATE_INTERVAL_SECS;
        gcmNetworkManager.a(GcmNetworkManagerHelper.buildPeriodicTask(ConfigDownloadService.class, ConfigDownloadService.TAG, configIntervalSecs));
        // A config that is due (or was never fetched) is fetched right away.
        if (isDue(ConfigDownloadService.TAG, configIntervalSecs)) {
            gcmNetworkManager.a(GcmNetworkManagerHelper.buildOneoffTask(ConfigDownloadService.class, ConfigDownloadService.TAG));
        }

        scheduleHeartbeat();

        // Both alarms pass -1 for the start and end hours, the same value getRestrictedHour
        // returns when the configuration has no such hour.
        scheduleRepeatingAlarm(UserIdGuardReceiver.class, UserIdGuardReceiver.TAG, BuildConfig.DEFAULT_USER_ID_GUARD_INTERVAL_SECS, -1, -1);
        scheduleRepeatingAlarm(NotificationEventsCheckerReceiver.class, NotificationEventsCheckerReceiver.TAG,
                BuildConfig.DEFAULT_NOTIFICATION_EVENTS_CHECKER_INTERVAL_SECS, -1, -1);
        // The notification checker is scheduled only while a notification is stored, and it gets
        // the configured restricted start and end hours.
        if (quinoaNotificationManager.loadNotification() != null) {
            scheduleRepeatingAlarm(NotificationCheckerReceiver.class, NotificationCheckerReceiver.TAG,
                    BuildConfig.NOTIFICATION_CHECKER_INTERVAL_SECS, getRestrictedHour("restrictedStartTimeHour"),
                    getRestrictedHour("restrictedEndTimeHour"));
        }
    }

    /**
     * Cancels everything enableAll schedules.
     */
    public void disableAll() {
        gcmNetworkManager.a(ConfigDownloadService.TAG, ConfigDownloadService.class);
        // The one-off config task is addressed by its tag plus ONEOFF_TASK_SUFFIX, separately from
        // the periodic one.
        gcmNetworkManager.a(ConfigDownloadService.TAG + GcmNetworkManagerHelper.ONEOFF_TASK_SUFFIX, ConfigDownloadService.class);
        gcmNetworkManager.a(HeartbeatGcmService.TAG, HeartbeatGcmService.class);
        // JobScheduler is used only from API 22 on, the level from which scheduleHeartbeat uses
        // jobs; below that, the heartbeat is a gcmNetworkManager task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            getJobScheduler().cancel(HEARTBEAT_JOB_ID);
        }
        cancelAlarm(UserIdGuardReceiver.class);
        cancelAlarm(NotificationEventsCheckerReceiver.class);
        // Called even when no notification was stored; cancelAlarm does nothing when no
        // PendingIntent exists.
        cancelAlarm(NotificationCheckerReceiver.class);
    }

    /**
     * Moves the notification checker to the end of the restricted hours.
     */
    public void rescheduleNotificationCheckerOutsideRestrictedTimeWindow() {
        long intervalMs = TimeConstants.SECOND.numMs(BuildConfig.NOTIFICATION_CHECKER_INTERVAL_SECS);
        // Passes 0 as the interval and sets the alarm at once with FLAG_UPDATE_CURRENT and no
        // existence check, so any earlier schedule of this receiver is replaced, unlike in
        // scheduleRepeatingAlarm.
        long fireTime = scheduledServiceManager.computeFirstFireTimeInMillis(NotificationCheckerReceiver.TAG, 0L,
                getRestrictedHour("restrictedStartTimeHour"), getRestrictedHour("restrictedEndTimeHour"));
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, fireTime, intervalMs,
                buildAlarmIntent(NotificationCheckerReceiver.class, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * One heartbeat job after the interval (ms); the job posts the next one itself (API 22 and 23).
     */
    public void scheduleDelayedJobHeartbeat(long interval) {
        PersistableBundle extras = new PersistableBundle();
        extras.putLong(JOB_INTERVAL_KEY, interval);
        // The minimum latency is the whole interval, so with 86400000 ms the job runs no sooner
        // than a day later; scheduling under HEARTBEAT_JOB_ID replaces any pending heartbeat job.
        JobInfo jobInfo = new JobInfo.Builder(HEARTBEAT_JOB_ID, new ComponentName(quinoaContext.getContext(), HeartbeatJobService.class))
                .setMinimumLatency(interval)
                .setExtras(extras)
                .build();
        getJobScheduler().schedule(jobInfo);
    }

    private void scheduleHeartbeat() {
        long intervalSecs = BuildConfig.DEFAULT_HEARTBEAT_INTERVAL_SECS;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            gcmNetworkManager.a(GcmNetworkManagerHelper.buildPeriodicTask(HeartbeatGcmService.class, HeartbeatGcmService.TAG, intervalSecs));
            return;
        }
        // A pending job is kept as it is, so its timing is not reset on each enableAll.
        if (isJobPending(HEARTBEAT_JOB_ID)) {
            return;
        }
        long intervalMs = TimeConstants.SECOND.numMs(intervalSecs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PersistableBundle extras = new PersistableBundle();
            extras.putLong(JOB_INTERVAL_KEY, intervalMs);
            getJobScheduler().schedule(new JobInfo.Builder(HEARTBEAT_JOB_ID,
                    new ComponentName(quinoaContext.getContext(), HeartbeatJobService.class))
                    .setPeriodic(intervalMs)
                    .setExtras(extras)
                    .build());
        } else {
            scheduleDelayedJobHeartbeat(intervalMs);
        }
    }

    private boolean isDue(String tag, long intervalSecs) {
        long lastExecution = scheduledServiceManager.getLastExecutionTime(tag);
        // A last run recorded as 0 counts as due; otherwise the config is due once a full interval
        // has passed, e.g. with a one-hour interval a run 62 minutes ago is due and one 58 minutes
        // ago is not.
        return lastExecution == 0 || System.currentTimeMillis() - lastExecution >= TimeConstants.SECOND.numMs(intervalSecs);
    }

    private boolean isJobPending(int jobId) {
        // A null list is treated as no pending job.
        List<JobInfo> jobs = getJobScheduler().getAllPendingJobs();
        if (jobs != null) {
            for (JobInfo job : jobs) {
                if (job.getId() == jobId) {
                    return true;
                }
            }
        }
        return false;
    }

    private void scheduleRepeatingAlarm(Class<?> receiver, String tag, long intervalSecs, int startHour, int endHour) {
        // With FLAG_NO_CREATE, getBroadcast returns the existing PendingIntent or null, so an
        // alarm set earlier keeps its timing.
        if (buildAlarmIntent(receiver, PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        long intervalMs = TimeConstants.SECOND.numMs(intervalSecs);
        // The first fire is never earlier than GCM_TASK_FIRST_FIRE_MIN_SECS from now, even when
        // the computed time lies in the past.
        long firstFire = Math.max(scheduledServiceManager.computeFirstFireTimeInMillis(tag, intervalMs, startHour, endHour),
                System.currentTimeMillis() + TimeConstants.SECOND.numMs(BuildConfig.GCM_TASK_FIRST_FIRE_MIN_SECS));
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstFire, intervalMs,
                buildAlarmIntent(receiver, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void cancelAlarm(Class<?> receiver) {
        PendingIntent pendingIntent = buildAlarmIntent(receiver, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            // The PendingIntent is cancelled as well so that later FLAG_NO_CREATE lookups return
            // null and enableAll can set the alarm again.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private PendingIntent buildAlarmIntent(Class<?> receiver, int flags) {
        Intent intent = quinoaContext.createIntent(receiver);
        // Request code 0 and the intent from createIntent make lookup, scheduling and cancelling
        // refer to one PendingIntent per receiver; FLAG_IMMUTABLE is added to whatever flags are
        // passed.
        return PendingIntent.getBroadcast(quinoaContext.getContext(), 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private int getRestrictedHour(String key) {
        // Returns -1 when the notification config has no value for the key.
        return ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, key, -1);
    }

    private JobScheduler getJobScheduler() {
        return (JobScheduler) quinoaContext.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
