// Stand-in for the Moat analytics SDK's MoatAnalytics (plain analytics stand-in: logs its start when logging is on).
package com.moat.analytics.mobile.ine;

import android.app.Application;
import android.util.Log;

public class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();
    private volatile boolean loggingEnabled;

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(MoatOptions options, Application application) {
        loggingEnabled = options != null && options.loggingEnabled;
        if (loggingEnabled) {
            Log.d("MoatAnalytics", "started for " + application.getPackageName());
        }
    }

    boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
