package com.talvato.android.quinoa.lib.helpers;

import java.util.Calendar;

/**
 * The clock and the hours in which the SDK keeps quiet.
 */
public class TimeHelper {

    public long getCurrentTimeInMills() {
        return System.currentTimeMillis();
    }

    /**
     * True when the calendar's hour lies in [startHour, endHour), a window that may pass midnight
     * (22 to 8). A negative hour means no window.
     */
    public boolean isWithinRestrictedTimeWindow(Calendar calendar, int startHour, int endHour) {
        if (startHour < 0 || endHour < 0 || startHour == endHour) {
            return false;
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (startHour < endHour) {
            return hour >= startHour && hour < endHour;
        }
        return hour >= startHour || hour < endHour;
    }
}
