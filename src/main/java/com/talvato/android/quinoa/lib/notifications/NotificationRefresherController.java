/*
 * Reposts a survey notification on a timer. attemptToStartRefreshing resets a stored counter and
 * sets one alarm. attemptToContinueRefreshing raises the counter and then either sets the next
 * alarm or stops. The counter lives in multi-process shared preferences, and the alarm is one
 * broadcast PendingIntent to NotificationCheckerReceiver with the refresh action, so start,
 * continue and stop all address the same alarm. The interval and the limit are read from the
 * general notification config on each use, with four hours and three as fallbacks.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * Shows a sent survey notification again at intervals until it is clicked or cancelled, at most
 * a set number of times (GENERAL.NOTIFICATION refreshIntervalMs / maxRefreshCount).
 */
public class NotificationRefresherController {

    static final String STORE = "NotificationRefresherController";
    static final String REFRESH_COUNT_KEY = "refresh_count";
    static final long DEFAULT_REFRESH_INTERVAL_MS = TimeConstants.HOUR.numMs(4);
    static final int DEFAULT_MAX_REFRESH_COUNT = 3;

    private final QuinoaContext quinoaContext;
    private final TimeHelper timeHelper;
    private final SharedPreferences preferences;

    public NotificationRefresherController(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        this.quinoaContext = quinoaContext;
        this.timeHelper = timeHelper;
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(STORE);
    }

    public void attemptToStartRefreshing() {
        // Resets the count even when the limit is 0 or less, in which case no alarm is set at all.
        preferences.edit().putInt(REFRESH_COUNT_KEY, 0).commit();
        if (getMaxRefreshCount() > 0) {
            scheduleRefreshingAtTime(timeHelper.getCurrentTimeInMills() + getRefreshIntervalMs());
        }
    }

    public void attemptToContinueRefreshing() {
        // With the limit at 3: start stores 0 and sets an alarm, the next two calls store 1 and 2
        // and set one alarm each, and the call that stores 3 stops, so three alarms are set in
        // all.
        int count = preferences.getInt(REFRESH_COUNT_KEY, 0) + 1;
        preferences.edit().putInt(REFRESH_COUNT_KEY, count).commit();
        if (count < getMaxRefreshCount()) {
            scheduleRefreshingAtTime(timeHelper.getCurrentTimeInMills() + getRefreshIntervalMs());
        } else {
            stopRefreshing();
        }
    }

    public void stopRefreshing() {
        // Removing the key means a later continue counts from 1 again, because getInt falls back
        // to 0.
        preferences.edit().remove(REFRESH_COUNT_KEY).commit();
        // FLAG_NO_CREATE yields null when no matching intent exists, so stopping with nothing
        // scheduled only clears the count. Cancelling the PendingIntent itself keeps a later
        // NO_CREATE lookup from finding it.
        PendingIntent pendingIntent = buildRefreshIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            quinoaContext.getAlarmManager().cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public void scheduleRefreshingAtTime(long timeInMillis) {
        // RTC_WAKEUP takes wall-clock time and wakes the device. set replaces any alarm already
        // pending for an equal PendingIntent, so only one refresh alarm is ever pending.
        quinoaContext.getAlarmManager().set(AlarmManager.RTC_WAKEUP, timeInMillis, buildRefreshIntent(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private PendingIntent buildRefreshIntent(int flags) {
        // PendingIntent matching compares the request code, the target class and the action but
        // not the extras, so keeping these equal here lets the schedule and cancel paths find the
        // same intent.
        Intent intent = quinoaContext.createIntent(NotificationCheckerReceiver.class);
        intent.setAction(NotificationCheckerReceiver.ACTION_REFRESH);
        return PendingIntent.getBroadcast(quinoaContext.getContext(), 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private long getRefreshIntervalMs() {
        return ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "refreshIntervalMs", DEFAULT_REFRESH_INTERVAL_MS);
    }

    private int getMaxRefreshCount() {
        return ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "maxRefreshCount", DEFAULT_MAX_REFRESH_COUNT);
    }
}
