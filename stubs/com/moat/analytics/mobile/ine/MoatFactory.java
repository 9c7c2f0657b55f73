// Stand-in for the Moat analytics SDK's MoatFactory (plain analytics stand-in).
package com.moat.analytics.mobile.ine;

import android.webkit.WebView;

public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker(webView);
    }
}
