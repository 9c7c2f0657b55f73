// Stand-in for the Gimbal SDK logger factory: makes a Logger that hands on to android.util.Log.
package com.gimbal.logging;

public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
