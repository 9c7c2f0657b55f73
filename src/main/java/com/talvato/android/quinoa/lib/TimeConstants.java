package com.talvato.android.quinoa.lib;

/**
 * Time units. {@code numMs(n)} gives n of the unit in milliseconds, {@code fromSeconds(n)} and
 * {@code fromMs(n)} give n seconds or n milliseconds in the unit.
 */
public enum TimeConstants {
    MICROSECOND(1L),
    MILLISECOND(1000L),
    SECOND(1000L * 1000L),
    MINUTE(60L * 1000L * 1000L),
    HOUR(60L * 60L * 1000L * 1000L),
    DAY(24L * 60L * 60L * 1000L * 1000L);

    private final long micros;

    TimeConstants(long micros) {
        this.micros = micros;
    }

    public long numMs(long count) {
        return count * micros / 1000L;
    }

    public long fromSeconds(long seconds) {
        return seconds * SECOND.micros / micros;
    }

    public long fromMs(long ms) {
        return ms * MILLISECOND.micros / micros;
    }

    /**
     * fromMs as an int, as Android's sampling periods take it. Milliseconds above
     * Integer.MAX_VALUE / 1000 count as that bound, so even a microsecond value fits.
     */
    public int fromMsAsInt(long ms) {
        return (int) fromMs(Math.min(ms, Integer.MAX_VALUE / 1000));
    }
}
