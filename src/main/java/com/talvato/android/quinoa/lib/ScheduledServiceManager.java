/*
 * Records, per tag, the time a scheduled part last ran and last ran successfully, in multi-process
 * shared preferences under the tag plus a suffix. From the last run it computes the next fire
 * time, then pushes that time to the end of the restricted hours when it falls inside them. Times
 * come from TimeHelper.
 */
package com.talvato.android.quinoa.lib;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.util.Calendar;

/**
 * Keeps when each scheduled part last ran and works out when it should run next.
 */
public class ScheduledServiceManager {

    static final String STORE = "ScheduledServiceManager";
    static final String LAST_EXECUTION_SUFFIX = "_last_execution_time";
    static final String LAST_SUCCESS_EXECUTION_SUFFIX = "_last_success_execution_time";

    private final SharedPreferences preferences;
    private final TimeHelper timeHelper;

    public ScheduledServiceManager(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        // Multi-process preferences, so a run saved in one process is seen when another process
        // computes the schedule.
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(STORE);
        this.timeHelper = timeHelper;
    }

    public void saveLastExecutionTime(String tag) {
        // commit writes synchronously, so the time is stored before the method returns. For
        // example, tag "upload" is stored under "upload_last_execution_time".
        preferences.edit().putLong(tag + LAST_EXECUTION_SUFFIX, timeHelper.getCurrentTimeInMills()).commit();
    }

    public void saveLastSuccessExecutionTime(String tag) {
        preferences.edit().putLong(tag + LAST_SUCCESS_EXECUTION_SUFFIX, timeHelper.getCurrentTimeInMills()).commit();
    }

    /**
     * 0 when it never ran.
     */
    public long getLastExecutionTime(String tag) {
        return preferences.getLong(tag + LAST_EXECUTION_SUFFIX, 0L);
    }

    public long getLastSuccessExecutionTime(String tag) {
        return preferences.getLong(tag + LAST_SUCCESS_EXECUTION_SUFFIX, 0L);
    }

    /**
     * One interval after the last run, but not before now; moved to the end of the restricted
     * hours when it falls inside them.
     */
    public long computeFirstFireTimeInMillis(String tag, long intervalMs, int startHour, int endHour) {
        long now = timeHelper.getCurrentTimeInMills();
        long lastExecution = getLastExecutionTime(tag);
        // A part that never ran (0) fires now. Otherwise, with a last run at 10:00 and a 1 h
        // interval, now 10:30 gives 11:00 and now 12:00 gives 12:00, so an overdue run is never
        // scheduled in the past.
        long fireTime = lastExecution > 0 ? Math.max(lastExecution + intervalMs, now) : now;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fireTime);
        // TimeHelper.isWithinRestrictedTimeWindow decides, from startHour and endHour, whether the
        // time is inside the window.
        if (timeHelper.isWithinRestrictedTimeWindow(calendar, startHour, endHour)) {
            Calendar windowEnd = (Calendar) calendar.clone();
            windowEnd.set(Calendar.HOUR_OF_DAY, endHour);
            windowEnd.set(Calendar.MINUTE, 0);
            windowEnd.set(Calendar.SECOND, 0);
            windowEnd.set(Calendar.MILLISECOND, 0);
            // Suppose 23:30 counts as inside a 22-to-7 window: 7:00 on the same day is not after
            // it, so the fire time moves to 7:00 the next day. For 02:00, 7:00 the same day is
            // used.
            if (!windowEnd.after(calendar)) {
                windowEnd.add(Calendar.DAY_OF_MONTH, 1);
            }
            fireTime = windowEnd.getTimeInMillis();
        }
        return fireTime;
    }
}
