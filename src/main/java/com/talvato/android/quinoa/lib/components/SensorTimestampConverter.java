package com.talvato.android.quinoa.lib.components;

import android.os.SystemClock;

/**
 * Turns a sensor's timestamp (nanoseconds since boot, the clock of
 * {@link SystemClock#elapsedRealtimeNanos()}) into wall-clock milliseconds.
 */
public class SensorTimestampConverter {

    private static final long NANOS_PER_MILLI = 1000000L;

    public long convertNanosTimestampToMillis(long nanos) {
        long agoMillis = (SystemClock.elapsedRealtimeNanos() - nanos) / NANOS_PER_MILLI;
        return System.currentTimeMillis() - agoMillis;
    }
}
