// Stand-in for the Moat analytics SDK's WebAdTracker (plain analytics stand-in: logs the tracked page when logging is on).
package com.moat.analytics.mobile.ine;

import android.util.Log;
import android.webkit.WebView;

public class WebAdTracker {
    private final WebView webView;

    WebAdTracker(WebView webView) {
        this.webView = webView;
    }

    public void startTracking() {
        if (MoatAnalytics.getInstance().isLoggingEnabled()) {
            Log.d("MoatAnalytics", "tracking " + webView.getUrl());
        }
    }

    public void stopTracking() {
    }
}
