/*
 * Fixes SimpleDateFormat to the US locale with a day-month-year default pattern. It adds helpers
 * to format epoch millis, to give relative "cute" times, and to parse to millis, falling back to
 * now.
 */
package com.MeltaRa.formats;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SLDateFormat extends SimpleDateFormat {
    public static final String DATE_FORMAT_LIVE_FEED = "MMM/dd/yyyy HH:mm:ss z";
    private static final String DATE_FORMAT_SCAN = "dd MMM yyyy HH:mm z";

    public SLDateFormat() {
        // Locale.US keeps month abbreviations in English, so strings formatted here parse back the
        // same on any device locale.
        super(DATE_FORMAT_SCAN, Locale.US);
    }

    public SLDateFormat(String pattern) {
        super(pattern, Locale.US);
    }

    public String format(long date) {
        Date d = new Date(date);
        return format(d);
    }

    public String formatCuteTime(Context context, long time) {
        return formatCuteTime(context, time, false);
    }    
    
    public String formatCuteTime(Context context, long time, boolean showSeconds) {
        long now = System.currentTimeMillis();
        // The absolute difference treats future and past times alike. For example, 3 hours off
        // gives a relative span and 3 days off gives the relative date-time form. At 10 days off,
        // the output is the abbreviated date with year, a comma, then the time.
        long diff = Math.abs(now - time);
        if (diff < DateUtils.DAY_IN_MILLIS) {
            if(showSeconds) {                
                return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.SECOND_IN_MILLIS).toString();
            }
            else {
                return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
            }
        }
        else if (diff < DateUtils.WEEK_IN_MILLIS) {
            return DateUtils.getRelativeDateTimeString(context, time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
        }
        else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString());
            stringBuilder.append(", ");
            stringBuilder.append(DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME).toString());
            return stringBuilder.toString();
        }
    }

    public long parseDateString(String dateStr) {
        // Parsing from index 0 returns null instead of throwing on bad input. In that case the
        // current time is returned, so a bad string cannot be told apart from now.
        Date d = parse(dateStr, new ParsePosition(0));
        if (d != null) {
            return d.getTime();
        }
        return System.currentTimeMillis();
    }
}
