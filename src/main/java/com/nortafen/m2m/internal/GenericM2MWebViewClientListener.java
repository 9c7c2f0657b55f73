/*
 * Implements M2MWebViewClientListener with an empty body for each callback, so every page, ad,
 * beacon and error event from an M2MWebView is silently ignored; a subclass can override just the
 * callbacks it needs.
 */
package com.nortafen.m2m.internal;

import android.content.Intent;

import com.nortafen.m2m.internal.geofence.utils.M2MError;

public class GenericM2MWebViewClientListener implements M2MWebViewClientListener {

    @Override
    public void onPageLoadFinished(M2MWebView m2MWebView) {

    }

    @Override
    public void loadFinished(M2MWebView m2MWebView) {

    }

    @Override
    public void preloadCompleted(M2MWebView m2MWebView) {

    }

    @Override
    public void show(M2MWebView m2MWebView) {

    }

    @Override
    public void beginUnload(M2MWebView m2MWebView) {

    }

    @Override
    public void removeM2MWebViewActivity(M2MWebView m2MWebView) {

    }

    @Override
    public void fireIntent(M2MWebView m2MWebView, Intent intent) {

    }

    @Override
    public void willSendRequestWithUrl(M2MWebView m2MWebView, String url) {

    }

    @Override
    public void showPendingAd(M2MWebView m2MWebView) {

    }

    @Override
    public void rangeBeacons(M2MWebView m2MWebView) {

    }

    /**
     * The error is swallowed: nothing is logged or rethrown.
     */
    @Override
    public void onError(M2MError error, M2MWebView m2MWebView) {

    }
}
