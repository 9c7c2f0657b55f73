package com.talvato.android.quinoa.lib;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * Rate limits actions per label, using last trigger times kept in the default shared preferences.
 */
public class EventTriggerByIntervalController {
    static final String LAST_TRIGGER_TIME_SUFFIX = "_last_trigger_time";
    private SharedPreferences preferences;
    private TimeHelper timeHelper;

    public EventTriggerByIntervalController(QuinoaContext context, TimeHelper timeHelper) {
        preferences = context.getDefaultSharedPreferences();
        this.timeHelper = timeHelper;
    }

    /**
     * Check if last trigger by label occurred earlier than minIntervalMillis
     *
     * @param label event label
     * @param minIntervalMillis minimum interval in millis
     * @return true if the label was never triggered or the interval has passed
     */
    public boolean canTrigger(String label, long minIntervalMillis) {
        long lastTriggerTimeMillis = preferences.getLong(label + LAST_TRIGGER_TIME_SUFFIX, 0);
        long intervalInThePast = timeHelper.getCurrentTimeInMills() - lastTriggerTimeMillis;
        // A stored 0 means never triggered. Example: last trigger 1,000, now 61,000, minimum
        // 60,000 gives 60,000 ≥ 60,000, so the label may trigger.
        return lastTriggerTimeMillis == 0
            || intervalInThePast >= minIntervalMillis;
    }

    public void setTriggered(String label) {
        long lastTriggerTimeMillis = timeHelper.getCurrentTimeInMills();
        String key = label + LAST_TRIGGER_TIME_SUFFIX;
        // commit writes synchronously, so a canTrigger call right after this sees the new time.
        preferences.edit().putLong(key, lastTriggerTimeMillis).commit();
    }
}
