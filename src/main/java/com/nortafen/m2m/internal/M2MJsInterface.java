/*
 * Bridges page JavaScript to an M2MWebView: OnPreload only logs what the page returns, and callUri
 * routes a URL from script to the view's own client.
 */
package com.nortafen.m2m.internal;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.nortafen.m2m.internal.log.Log;

public class M2MJsInterface {

    M2MJsInterface(M2MWebView aWebView) {
        webView = aWebView;
    }

    @JavascriptInterface
    public void OnPreload(String returnValue) {
        Log.debug("inmarket.M2MWebView", "return value is" + returnValue);
    }

    // Hands the URL to the web view's client on the main thread.
    @JavascriptInterface
    public void callUri(final String url) {

        // JavaScript interface methods run off the UI thread, while WebView calls belong on the
        // main thread.
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The boolean result of shouldOverrideUrlLoading is discarded.
                webView.getWebViewClient().shouldOverrideUrlLoading(webView, url);
            }
        });
    }

    /**
     * Set once by the constructor.
     */
    private M2MWebView webView = null;


}
