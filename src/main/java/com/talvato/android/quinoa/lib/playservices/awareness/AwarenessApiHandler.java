/*
 * Keeps one process-wide handler that owns a SenseGoogleApiClient and registers itself as that
 * client's callback. getHeadphoneState wraps the caller's callback and timeout in a request and
 * sends it through the client. When the client calls connected with that request, the handler
 * passes the client, the timeout and the callback on to the Play services call. The result goes to
 * the caller's callback, not back through this class.
 */
package com.talvato.android.quinoa.lib.playservices.awareness;

import com.google.android.gms.a.b.a_2;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.k;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiClient;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiClientCallback;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiFactory;

/**
 * Asks the Awareness API for the headphone state once its client is connected; the callback gets
 * the result.
 */
public class AwarenessApiHandler implements SenseGoogleApiClientCallback<AwarenessApiHandler.HeadphoneStateRequest> {

    private static final Tracer TRACER = new Tracer("AwarenessApiHandler");

    /**
     * Created by the first getInstance call. Later calls return it and ignore their arguments, so
     * the first context and factory stay bound.
     */
    private static AwarenessApiHandler instance;

    private final SenseGoogleApiClient<HeadphoneStateRequest> senseGoogleApiClient;

    private AwarenessApiHandler(QuinoaContext quinoaContext, SenseGoogleApiFactory senseGoogleApiFactory) {
        this.senseGoogleApiClient = senseGoogleApiFactory.getSenseGoogleApiClient(quinoaContext, "AwarenessApiHandler",
                com.google.android.gms.a.a_2.a);
        // This registration is what makes connected receive the requests sent through
        // getHeadphoneState.
        this.senseGoogleApiClient.addCallback(this);
    }

    public static synchronized AwarenessApiHandler getInstance(QuinoaContext quinoaContext, SenseGoogleApiFactory senseGoogleApiFactory) {
        if (instance == null) {
            instance = new AwarenessApiHandler(quinoaContext, senseGoogleApiFactory);
        }
        return instance;
    }

    public void getHeadphoneState(k<a_2> callback, long timeoutMs) {
        // The request carries the timeout along with the callback, so connected, which gets the
        // request back, can pass both on.
        senseGoogleApiClient.send(new HeadphoneStateRequest(callback, timeoutMs));
    }

    @Override
    public void connected(QuinoaContext quinoaContext, f googleApiClient, HeadphoneStateRequest request) {
        TRACER.trace("Getting headphone state");
        com.google.android.gms.a.a_2.b.a(googleApiClient, request.timeoutMs, request.callback);
    }

    /**
     * Pairs the callback with its timeout; its toString leaves the callback out.
     */
    static final class HeadphoneStateRequest {
        final k<a_2> callback;
        final long timeoutMs;

        HeadphoneStateRequest(k<a_2> callback, long timeoutMs) {
            this.callback = callback;
            this.timeoutMs = timeoutMs;
        }

        @Override
        public String toString() {
            return "HeadphoneStateRequest{timeoutMs=" + timeoutMs + '}';
        }
    }
}
