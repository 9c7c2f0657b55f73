/*
 * newInstance returns null below API 11, so callers must null-check before using any of these
 * settings. setAdvancedSettings creates the SLWebChromeClient that isCustomViewOpen and
 * cleanUpVideoPlayer act on. Before it runs, those two return false or do nothing.
 */
package com.MeltaRa.network;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.navDrawer.WebViewActivity;

/**
 * Web view settings that need newer API levels (API 11 and above): storage, zoom, hardware
 * acceleration, and the SLWebChromeClient that reports progress and hands custom views to the
 * browser.
 */
public class WebViewAPIManager {

    private SLWebChromeClient mChromeClient;

    public static WebViewAPIManager newInstance() {
        if (AndroidVersionHelper.getAndroidVesion() >= 11) {
            return new WebViewAPIManager();
        }
        return null;
    }

    private WebViewAPIManager() {
    }

    public void setAdvancedSettings(Activity activity, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);
        mChromeClient = new SLWebChromeClient();
        // The activity is cast to WebViewActivity, so passing any other activity throws
        // ClassCastException.
        mChromeClient.setActivity((WebViewActivity) activity);
        webView.setWebChromeClient(mChromeClient);
    }

    public void setHardwareAcceleration(Activity activity) {
        // The flag is set on the activity's window, so it covers every view in it, not just the
        // web view.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    public boolean isCustomViewOpen() {
        return mChromeClient != null && mChromeClient.isCustomViewOpen();
    }

    public void cleanUpVideoPlayer() {
        if (mChromeClient != null) {
            mChromeClient.cleanupVideoPlayer();
        }
    }

    public void loadUrlInWebview(WebView webView, String url) {
        webView.loadUrl(url);
    }
}
