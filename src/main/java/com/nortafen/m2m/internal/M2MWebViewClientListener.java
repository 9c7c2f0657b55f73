package com.nortafen.m2m.internal;

import android.content.Intent;

import com.nortafen.m2m.internal.geofence.utils.M2MError;

/**
 * Events of the interstitial web app. M2MWebViewClient looks the methods up by name with the
 * argument's runtime classes, so they are public and take exactly these types.
 */
public interface M2MWebViewClientListener {
    void onPageLoadFinished(M2MWebView m2MWebView);

    void loadFinished(M2MWebView m2MWebView);

    void preloadCompleted(M2MWebView m2MWebView);

    void show(M2MWebView m2MWebView);

    void beginUnload(M2MWebView m2MWebView);

    void removeM2MWebViewActivity(M2MWebView m2MWebView);

    void fireIntent(M2MWebView m2MWebView, Intent intent);

    void willSendRequestWithUrl(M2MWebView m2MWebView, String url);

    void showPendingAd(M2MWebView m2MWebView);

    void rangeBeacons(M2MWebView m2MWebView);

    void onError(M2MError error, M2MWebView m2MWebView);
}
