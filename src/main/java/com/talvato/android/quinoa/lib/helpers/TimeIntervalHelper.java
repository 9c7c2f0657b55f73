package com.talvato.android.quinoa.lib.helpers;

import android.os.SystemClock;

/**
 * Lets something happen at most once per interval: the first call passes, later calls pass once
 * the interval has gone by since the last call that passed.
 */
public class TimeIntervalHelper {

    private final int intervalInMillis;
    private long lastPassedTime;
    private boolean hasEverPassed;

    public TimeIntervalHelper(int intervalInMillis) {
        this.intervalInMillis = intervalInMillis;
    }

    public synchronized boolean hasPassed() {
        long now = SystemClock.elapsedRealtime();
        if (!hasEverPassed || now - lastPassedTime >= intervalInMillis) {
            hasEverPassed = true;
            lastPassedTime = now;
            return true;
        }
        return false;
    }

    public int getIntervalInMillis() {
        return intervalInMillis;
    }

    @Override
    public String toString() {
        return "TimeIntervalHelper{" +
                "intervalInMillis=" + intervalInMillis +
                ", lastPassedTime=" + lastPassedTime +
                '}';
    }
}
