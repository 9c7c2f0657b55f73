package com.talvato.android.quinoa.lib.playservices;

import com.google.android.gms.common.api.f;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Handles a queued request once the Google API client is connected.
 */
public interface SenseGoogleApiClientCallback<Request> {
    void connected(QuinoaContext quinoaContext, f googleApiClient, Request request);
}
