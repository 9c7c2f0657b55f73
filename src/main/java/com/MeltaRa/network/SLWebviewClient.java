package com.MeltaRa.network;

import android.webkit.WebViewClient;

/**
 * Base of the app's web view clients.
 */
public class SLWebviewClient extends WebViewClient {

    public SLWebviewClient() {
        super();
    }
}
