/*
 * Decides, each time it is woken, whether to post or repost the stored survey notification.
 * receiveAsync sends intents carrying ACTION_REFRESH down the refresh path and every other intent
 * down the regular check. Both paths load the notification, check it with the validator and
 * SdkManager, and then compare the current time with the configured restricted hours. The regular
 * path also checks the system notification setting. Outside the restricted window the notification
 * is sent and an event is saved and scheduled through the base class; inside it, the work is
 * rescheduled for later instead.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.b_2;
import com.talvato.android.quinoa.lib.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;

import java.util.Calendar;

/**
 * Manages the notification checker service and sending of notifications.
 */
public class NotificationCheckerReceiver extends BaseNotificationReceiver {

    public static final String TAG = "NotificationCheckerReceiver";

    /**
     * Intent action that selects the refresh path; any other action, including none, runs the
     * regular check.
     */
    static final String ACTION_REFRESH = "com.talvato.android.quinoa.lib.intent.action.REFRESH_NOTIFICATION";

    private static final Tracer TRACER = new Tracer("NotificationCheckerReceiver");

    public NotificationCheckerReceiver() {
        super(TAG);
    }

    @Override
    public void receiveAsync(Context context, Intent intent) {
        // Calling equals on the constant means an intent with a null action does not throw and
        // goes down the regular path.
        boolean isRefresh = ACTION_REFRESH.equals(intent.getAction());
        TRACER.trace((isRefresh ? "Refreshing" : "Checking for") + " notification");

        QuinoaContext quinoaContext = getQuinoaContext(context);

        if (isRefresh) {
            processNotificationRefreshing(quinoaContext);
        } else {
            processRegularNotificationSending(quinoaContext);
        }
    }

    /**
     * Each early exit records its own action code and saves the last execution time, so a skipped
     * run still counts as a run. The codes are 5 for an invalid notification, 6 when survey
     * notifications are disabled and 7 when system notifications are off. Only the
     * restricted-window branch returns without saving either.
     */
    void processRegularNotificationSending(QuinoaContext quinoaContext) {
        TimeHelper timeHelper = getTimeHelper();
        ScheduledServiceManager scheduledServiceManager = getScheduledServiceManager(quinoaContext, timeHelper);

        // load notification and validate
        QuinoaNotification quinoaNotification = getQuinoaNotificationManager(quinoaContext).loadNotification();
        // The checks run in this fixed order, so a notification that is invalid and also blocked
        // by settings is reported only with code 5.
        if (!getQuinoaNotificationValidator().isValidToShow(quinoaNotification)) {
            TRACER.trace("No valid notification found. Skipping execution...");
            saveAndSendEvent(quinoaContext, quinoaNotification.getId(),
                    5);
            scheduledServiceManager.saveLastExecutionTime(TAG);
        } else if (!getSdkManager(quinoaContext).canShowSurveyNotifications()) {
            TRACER.trace("Showing survey notifications is disabled. Skipping execution...");
            saveAndSendEvent(quinoaContext, quinoaNotification.getId(),
                    6);
            scheduledServiceManager.saveLastExecutionTime(TAG);
        } else if (!areNotificationsEnabled(quinoaContext)) {
            TRACER.trace("Permission denied on notifications. Skipping execution...");
            saveAndSendEvent(quinoaContext, quinoaNotification.getId(),
                    7);
            scheduledServiceManager.saveLastExecutionTime(TAG);
        } else {
            ConfigProvider configLoader = getConfigLoader();
            final Calendar calendar = Calendar.getInstance();
            // Both hours come from the NOTIFICATION general config and default to -1 when absent;
            // TimeHelper decides how the window, including that default, is judged.
            if (timeHelper.isWithinRestrictedTimeWindow(calendar,
                    getRestrictedTimeHour(configLoader,
                            "restrictedStartTimeHour"),
                    getRestrictedTimeHour(configLoader,
                            "restrictedEndTimeHour"))) {
                // while inside the restricted time window don't show the notification
                // reschedule the notification checker for outside the time window
                TRACER.trace("Rescheduling notification showing because current time is within " +
                        "restricted time window...");
                // Neither an event nor a last execution time is saved on this branch. The
                // scheduler shares the ScheduledServiceManager created at the top of the method.
                PeriodicServiceScheduler periodicServiceScheduler =
                        getPeriodicServiceScheduler(quinoaContext, scheduledServiceManager);
                periodicServiceScheduler.rescheduleNotificationCheckerOutsideRestrictedTimeWindow();
            } else {
                TRACER.trace("Sending notification");
                // The notification is posted before refreshing starts and before clients are told,
                // so the NOTIFICATION_SENT broadcast always follows an actual send.
                getNotificationSender(quinoaContext, configLoader).send(quinoaNotification);

                NotificationRefresherController notificationRefresherController =
                        getNotificationRefresherController(quinoaContext, timeHelper);
                // The controller decides for itself whether a refresh cycle begins; this path only
                // asks it to try.
                notificationRefresherController.attemptToStartRefreshing();

                // notify clients about pending notification
                notifyClients(quinoaContext.getContext(),
                        new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_SENT"));

                // save notification sent event and send it
                saveAndSendEvent(quinoaContext, quinoaNotification.getId(),
                        1);

                // Saved last, after the send, the broadcast and the event, so the recorded time
                // marks a completed sending run.
                scheduledServiceManager.saveLastExecutionTime(TAG);
            }
        }
    }

    /**
     * This path differs from the regular one in three ways: it records no event when it skips, it
     * does not check the system notification setting, and it never saves the last execution time.
     */
    void processNotificationRefreshing(QuinoaContext quinoaContext) {
        // load notification and validate
        QuinoaNotification quinoaNotification = getQuinoaNotificationManager(quinoaContext).loadNotification();
        if (!getQuinoaNotificationValidator().isValidToShow(quinoaNotification)) {
            TRACER.trace("No valid notification found. Skipping execution...");
        } else if (!getSdkManager(quinoaContext).canShowSurveyNotifications()) {
            TRACER.trace("Refreshing survey notifications is disabled. Skipping execution...");
        } else {
            TimeHelper timeHelper = getTimeHelper();
            ConfigProvider configLoader = getConfigLoader();
            NotificationRefresherController notificationRefresherController =
                    getNotificationRefresherController(quinoaContext, timeHelper);

            final Calendar calendar = Calendar.getInstance();
            // The hours are read once and used twice: for the window check and for computing the
            // rescheduled fire time.
            int startTimeHour =
                    getRestrictedTimeHour(configLoader,
                            "restrictedStartTimeHour");
            int endTimeHour =
                    getRestrictedTimeHour(configLoader,
                            "restrictedEndTimeHour");
            if (timeHelper.isWithinRestrictedTimeWindow(calendar, startTimeHour, endTimeHour)) {
                // while inside the restricted time window don't refresh the notification
                // reschedule the notification refreshing for the end of restricted time window
                TRACER.trace("Rescheduling notification refreshing because current time is " +
                        "within restricted time window...");

                // The fire time is computed under the "NotificationRefresherController" name with
                // 0L and the same window hours. The controller is then told to refresh at that
                // time, not now.
                long firstFireTimeInMillis = getScheduledServiceManager(quinoaContext, timeHelper).computeFirstFireTimeInMillis(
                                "NotificationRefresherController",
                                0L,
                                startTimeHour,
                                endTimeHour);

                notificationRefresherController
                        .scheduleRefreshingAtTime(firstFireTimeInMillis);
            } else {
                // A refresh reposts the same notification, then asks the controller whether to
                // schedule another refresh or stop, and records action code 4.
                TRACER.trace("Sending notification");
                // perform the refreshing
                getNotificationSender(quinoaContext, configLoader).send(quinoaNotification);

                // schedule the next refresh or stop the entire process if max count reached
                notificationRefresherController.attemptToContinueRefreshing();

                // save refreshed notification event and send it
                saveAndSendEvent(quinoaContext, quinoaNotification.getId(),
                        4);
            }
        }
    }

    /**
     * Returns the value that is the hour within restricted time window
     * @param configLoader The settings manager
     * @param settingName The name of the setting required
     * @return The value from the settings
     */
    private int getRestrictedTimeHour(ConfigProvider configLoader, String settingName) {
        // Returns -1 when the named setting is missing from the NOTIFICATION config.
        return configLoader.getGeneralConfigValue(GeneralConfigType.NOTIFICATION,
                settingName, -1);
    }

    /**
     * These package-private factories build new collaborators on every call; ConfigProvider is the
     * one exception.
     */
    ScheduledServiceManager getScheduledServiceManager(QuinoaContext quinoaContext,
                                                       TimeHelper timeHelper) {
        return new ScheduledServiceManager(quinoaContext, timeHelper);
    }

    SdkManager getSdkManager(QuinoaContext quinoaContext) {
        return new SdkManager(quinoaContext);
    }

    QuinoaNotificationManager getQuinoaNotificationManager(QuinoaContext quinoaContext) {
        // Each notification manager gets its own new validator instance.
        return new QuinoaNotificationManager(quinoaContext,
                getQuinoaNotificationValidator());
    }

    QuinoaNotificationValidator getQuinoaNotificationValidator() {
        return new QuinoaNotificationValidator();
    }

    ConfigProvider getConfigLoader() {
        // Returns the shared ConfigProvider instance rather than creating one.
        return ConfigProvider.INSTANCE;
    }

    /**
     * Builds a scheduler from the context's alarm manager, the value of the context's
     * getGcmNetworkManager, the given ScheduledServiceManager, a new notification manager and a
     * new DataCollectionVerification.
     */
    PeriodicServiceScheduler getPeriodicServiceScheduler(QuinoaContext quinoaContext,
                                                         ScheduledServiceManager scheduledServiceManager) {
        AlarmManager alarmManager = quinoaContext.getAlarmManager();
        b_2 gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, getQuinoaNotificationValidator());
        DataCollectionVerification dataCollectionVerification = new DataCollectionVerification(quinoaContext);
        return new PeriodicServiceScheduler(quinoaContext, alarmManager, gcmNetworkManager, scheduledServiceManager,
                quinoaNotificationManager, dataCollectionVerification);
    }

    /**
     * The sender and the channel creator use the same system NotificationManager. Stored
     * preferences come from a new NotificationPrefsManager.
     */
    NotificationSender getNotificationSender(QuinoaContext quinoaContext,
                                             ConfigProvider configLoader) {
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        NotificationPrefsManager notificationPrefsManager =
                new NotificationPrefsManager(quinoaContext);
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(notificationManager);
        return new NotificationSender(quinoaContext, configLoader,
                notificationManager, notificationPrefsManager, notificationChannelCreator);
    }

    NotificationRefresherController getNotificationRefresherController(
            QuinoaContext quinoaContext, TimeHelper timeHelper) {
        return new NotificationRefresherController(quinoaContext, timeHelper);
    }

    /**
     * When this returns false, the regular path skips sending and records code 7.
     */
    boolean areNotificationsEnabled(QuinoaContext quinoaContext) {
        return quinoaContext.getNotificationManagerCompat().areNotificationsEnabled();
    }
}
