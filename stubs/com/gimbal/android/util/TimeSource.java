// Stand-in for the Gimbal SDK clock: the wall-clock time in epoch milliseconds.
package com.gimbal.android.util;

public class TimeSource {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
