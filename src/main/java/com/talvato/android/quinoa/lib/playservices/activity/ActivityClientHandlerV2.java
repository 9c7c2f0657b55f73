/*
 * Turns start and stop monitoring calls into ActivityCallbackRequest messages on one shared
 * SenseGoogleApiClient and, as that client's callback, acts on them once it connects. The public
 * monitoring methods trace, post a request and return at once; the client queues it on its handler
 * thread. When the client drains its queue, connected() runs on that thread for each request in
 * order. It passes either the interval and pending intent, or the intent alone, to a_2.b.a.
 */
package com.talvato.android.quinoa.lib.playservices.activity;

import android.app.PendingIntent;

import com.google.android.gms.common.api.f;
import com.google.android.gms.location.a_2;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiClient;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiClientCallback;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiFactory;

public class ActivityClientHandlerV2 implements SenseGoogleApiClientCallback<ActivityCallbackRequest>, ActivityClientHandler {

    private static final String ACTIVITY_PERMISSION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";

    private static final Tracer TRACER = new Tracer("ActivityClientHandlerV2");

    /**
     * Set lazily by getInstance; reset() clears it.
     */
    private static ActivityClientHandlerV2 instance;

    private final QuinoaContext quinoaContext;
    private final SenseGoogleApiClient<ActivityCallbackRequest> senseGoogleApiClient;

    private ActivityClientHandlerV2(QuinoaContext quinoaContext, SenseGoogleApiFactory senseGoogleApiFactory) {
        this.quinoaContext = quinoaContext;
        // The tag names both the handler thread and the client's tracer, giving
        // "SenseGoogleApiClient ActivityClientHandlerV2"; a_2.a is the only API passed.
        this.senseGoogleApiClient = senseGoogleApiFactory.getSenseGoogleApiClient(quinoaContext, "ActivityClientHandlerV2", a_2.a);
        // Registering here means every request this handler sends comes back to connected().
        this.senseGoogleApiClient.addCallback(this);
    }

    /**
     * Later calls return the first instance and ignore their arguments.
     */
    public static ActivityClientHandler getInstance(QuinoaContext quinoaContext, SenseGoogleApiFactory senseGoogleApiFactory) {
        if (instance == null) {
            synchronized (ActivityClientHandlerV2.class) {
                if (instance == null) {
                    instance = new ActivityClientHandlerV2(quinoaContext, senseGoogleApiFactory);
                }
            }
        }

        return instance;
    }

    @Override
    public void startMonitoringActivity(long detectionIntervalMillis, PendingIntent pendingIntent) {
        TRACER.trace("START monitoring requested, detection interval: " + detectionIntervalMillis + " with pending intent " + pendingIntent);
        // Posting hands the request to the client's thread; nothing here waits for the connection.
        senseGoogleApiClient.send(new ActivityCallbackRequest(detectionIntervalMillis, pendingIntent));
    }

    @Override
    public void stopMonitoringActivity(PendingIntent pendingIntent) {
        TRACER.trace("STOP monitoring requested for pending intent " + pendingIntent);
        senseGoogleApiClient.send(new ActivityCallbackRequest(ClientConnectType.STOP, pendingIntent));
    }

    @Override
    public void connected(QuinoaContext quinoaContext, f googleApiClient, ActivityCallbackRequest activityCallbackRequest) {
        TRACER.trace("Connected: " + activityCallbackRequest.getConnectType());
        switch (activityCallbackRequest.getConnectType()) {
            case START:
                requestActivityUpdates(googleApiClient, activityCallbackRequest);
                return;
            case STOP:
                removeActivityUpdates(googleApiClient, activityCallbackRequest);
                return;
        }

        TRACER.trace("ClientConnectType is unknown, shutting down just in case. ConnectType: " + activityCallbackRequest.getConnectType());
        // Reached only when the type matches neither case; the request is then treated as a stop.
        removeActivityUpdates(googleApiClient, activityCallbackRequest);
    }

    void requestActivityUpdates(f googleApiClient, ActivityCallbackRequest activityCallbackRequest) {
        TRACER.trace("Request activity update: " + activityCallbackRequest);
        // The interval is the detectionIntervalMillis given to startMonitoringActivity.
        a_2.b.a(googleApiClient, activityCallbackRequest.getInterval(), activityCallbackRequest.getPendingIntent());
    }

    void removeActivityUpdates(f googleApiClient, ActivityCallbackRequest activityCallbackRequest) {
        TRACER.trace("Remove activity update: " + activityCallbackRequest);
        // Only the intent is passed, so a stop request's interval is never read.
        a_2.b.a(googleApiClient, activityCallbackRequest.getPendingIntent());
    }

    /**
     * Clearing the field lets the next getInstance build a new handler with a new client; the
     * previous client is not touched here.
     */
    static void reset() {
        instance = null;
    }
}
