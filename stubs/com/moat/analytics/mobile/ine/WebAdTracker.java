// Stand-in for the Moat analytics SDK's WebAdTracker (plain analytics stand-in: keeps whether the ad is being tracked).
package com.moat.analytics.mobile.ine;

import android.util.Log;
import android.webkit.WebView;

public class WebAdTracker {
    private final WebView webView;
    private boolean tracking;

    WebAdTracker(WebView webView) {
        this.webView = webView;
    }

    public void startTracking() {
        tracking = true;
        if (MoatAnalytics.getInstance().isLoggingEnabled()) {
            Log.d("MoatAnalytics", "tracking " + webView.getUrl());
        }
    }

    public void stopTracking() {
        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }
}
