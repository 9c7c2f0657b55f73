/*
 * Supports a survey test run in two ways. It can set a repeating wall-clock alarm that fires
 * NotificationCheckerReceiver soon and then at the checker's build-time interval. Or it can post a
 * testing notification saying the config download failed.
 */
package com.talvato.android.quinoa.lib.testing;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.talvato.android.quinoa.lib.BuildConfig;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.notifications.NotificationCheckerReceiver;

/**
 * A survey testing run: shows the downloaded survey soon, or tells that the download failed.
 */
public class SurveyNotificationTesting {

    private final QuinoaContext quinoaContext;

    public SurveyNotificationTesting(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * The notification checker runs in a few seconds, then at its usual interval.
     */
    public void scheduleNewNotificationCheckerAlarm() {
        // Request code 0, no action and FLAG_UPDATE_CURRENT, so an alarm set earlier with an equal
        // intent is replaced rather than doubled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(quinoaContext.getContext(), 0,
                quinoaContext.createIntent(NotificationCheckerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first fire is GCM_TASK_FIRST_FIRE_MIN_SECS seconds from now, then every
        // NOTIFICATION_CHECKER_INTERVAL_SECS seconds; both values are converted to milliseconds.
        quinoaContext.getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + TimeConstants.SECOND.numMs(BuildConfig.GCM_TASK_FIRST_FIRE_MIN_SECS),
                TimeConstants.SECOND.numMs(BuildConfig.NOTIFICATION_CHECKER_INTERVAL_SECS), pendingIntent);
    }

    public void showConfigDownloadFailedNotification() {
        // Uses the SURVEY id, which differs from the data-collection one, so both results can show
        // at the same time.
        new TestingNotifier(quinoaContext).show(TestingFeatureType.SURVEY.getId(), "Survey testing", "Failed to download config");
    }
}
