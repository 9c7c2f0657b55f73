/*
 * Serialises requests for a set of Google Play services APIs onto one dedicated HandlerThread and
 * delivers each to the registered callbacks once a client connects. send() posts a request as a
 * plain message. processMessage then queues it in pendingRequests and, depending on the current
 * client, drains the queue at once, waits, or builds and starts a fresh client from QuinoaContext.
 * onConnected, onConnectionSuspended and onConnectionFailed do little more than log and post
 * control messages, so draining, reconnecting and cleaning up all run on the handler thread. After
 * each drain, a delayed cleanup message tears the client down and drops leftover requests unless
 * new work cancels it first.
 */
package com.talvato.android.quinoa.lib.playservices;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.f;
import com.talvato.android.quinoa.lib.GeneralEventLogger;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GenericEventData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request is whatever payload callers queue; its toString feeds trace output and the asked_by
 * event field.
 */
public class SenseGoogleApiClient<Request> extends Handler implements f.b_2, f.c_2 {

    /**
     * Control codes for handleMessage; any other what value, including the 0 carried by messages
     * from send(), goes to processMessage.
     */
    static final int MSG_ON_CONNECTED = 1001;
    static final int MSG_RECONNECT = 1002;
    static final int MSG_ON_CONNECTION_FAILED = 1003;
    static final int MSG_CLEANUP = 2000;

    /**
     * Delay before a suspended connection is retried, and how long a connected client is kept idle
     * after a drain before cleanup runs.
     */
    static final long RECONNECT_TIMEOUT_MS = TimeConstants.SECOND.numMs(1);
    static final long CLEANUP_TIMEOUT_MS = TimeConstants.MINUTE.numMs(2);

    /**
     * Every callback receives every drained request, in registration order.
     */
    private final List<SenseGoogleApiClientCallback<Request>> callbacks = new ArrayList<SenseGoogleApiClientCallback<Request>>();
    /**
     * FIFO of requests not yet delivered: appended in processMessage, drained from the head in
     * processOnConnected.
     */
    private final Deque<Request> pendingRequests = new ArrayDeque<Request>();

    private final QuinoaContext quinoaContext;
    private final a_2[] apis;
    /**
     * Null before the first request and after each cleanup; a null here makes the next request
     * build a new client.
     */
    private f googleApiClient;
    private final Tracer tracer;

    private SenseGoogleApiClient(QuinoaContext quinoaContext, HandlerThread handlerThread, String tag, a_2... apis) {
        // The handler uses the thread's looper, so handleMessage and all the process methods run
        // one at a time on that thread.
        super(handlerThread.getLooper());
        this.quinoaContext = quinoaContext;
        this.apis = apis;
        tracer = new Tracer("SenseGoogleApiClient " + tag);
    }

    protected static <Request> SenseGoogleApiClient<Request> create(QuinoaContext quinoaContext, String tag, a_2... apis) {
        try {
            if (apis.length == 0) {
                throw new IllegalArgumentException("APIs must not be empty");
            }

            // The thread is started before construction because the constructor takes its looper.
            HandlerThread handlerThread = new HandlerThread(tag);
            handlerThread.start();

            return new SenseGoogleApiClient<Request>(quinoaContext, handlerThread, tag, apis);
        } catch (Exception e) {
            new Tracer("SenseGoogleApiClient").traceError(e);
            // Any failure, including an empty apis array, is traced and then rethrown unchecked,
            // with only the exception's toString as the message.
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ON_CONNECTED:
                processOnConnected();
                break;
            case MSG_RECONNECT:
                processReconnect();
                break;
            case MSG_ON_CONNECTION_FAILED:
                processOnConnectionFailed();
                break;
            case MSG_CLEANUP:
                tracer.trace("Processing cleanup");
                // Timer-driven cleanup discards any requests still queued.
                cleanup(true);
                break;
            default:
                processMessage(msg);
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        tracer.trace("GoogleApiClient: Connection suspended. cause: " + cause);
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("cause", String.valueOf(cause));
        logError(EventTypes.GOOGLE_CLIENT_CONNECTION_SUSPENDED, eventData);
        // The retry is deferred to processReconnect on the handler thread rather than done inside
        // this callback.
        sendEmptyMessageDelayed(MSG_RECONNECT, RECONNECT_TIMEOUT_MS);
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.a_2 result) {
        tracer.trace("GoogleApiClient: Connection failed. ConnectionResult: " + result.toString());
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("error_message", result.e());
        logError(EventTypes.GOOGLE_CLIENT_CONNECTION_FAILED, eventData);
        // A pending idle cleanup is cancelled; the failure message runs cleanup(true) next, which
        // drops the queued requests.
        removeMessages(MSG_CLEANUP);
        sendEmptyMessage(MSG_ON_CONNECTION_FAILED);
    }

    public void send(Request request) {
        // A new Message has what 0, so handleMessage routes it to processMessage.
        Message message = new Message();
        message.obj = request;
        sendMessage(message);
    }

    public void addCallback(SenseGoogleApiClientCallback<Request> callback) {
        callbacks.add(callback);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        tracer.trace("GoogleApiClient onConnected");
        // Draining is deferred to the handler thread by posting MSG_ON_CONNECTED.
        sendEmptyMessage(MSG_ON_CONNECTED);
    }

    private void processMessage(Message message) {
        try {
            Request request = (Request)message.obj;
            tracer.trace("Adding request to pending: " + request);

            // The request is queued first so that every branch below, including a rebuilt client,
            // still delivers it.
            pendingRequests.add(request);
            if (googleApiClient != null) {
                if (googleApiClient.j()) {
                    tracer.trace("GoogleApiClient is connected. Processing...");
                    // The queue is drained right here, so any queued MSG_ON_CONNECTED is dropped
                    // to avoid a second, empty drain.
                    removeMessages(MSG_ON_CONNECTED);
                    processOnConnected();
                    return;
                } else if (googleApiClient.k()) {
                    tracer.trace("GoogleApiClient is connecting. Waiting for onConnect...");
                    // The request stays queued until MSG_ON_CONNECTED, posted by onConnected,
                    // drains it.
                    return;
                } else {
                    // cleanup(false) discards the old client but keeps the queue, so this request
                    // and earlier ones carry over to the client built below.
                    cleanup(false);
                }
            }

            // Stale control messages from the previous client are cancelled so they cannot act on
            // the one built next.
            removeMessages(MSG_RECONNECT);
            removeMessages(MSG_CLEANUP);
            removeMessages(MSG_ON_CONNECTION_FAILED);
            tracer.trace("Building and connecting GoogleApiClient");
            googleApiClient = quinoaContext.buildGoogleApiClient(apis);
            googleApiClient.a((f.b_2)this);
            googleApiClient.a((f.c_2)this);
            googleApiClient.e();
        } catch (Exception e) {
            tracer.traceError(e);
            // On any failure the client is discarded and every queued request is dropped.
            cleanup(true);
        }
    }

    private void processOnConnected() {
        try {
            // A live drain supersedes a pending retry and restarts the idle timer below.
            removeMessages(MSG_RECONNECT);
            removeMessages(MSG_CLEANUP);

            tracer.trace("Processing GoogleApiClient onConnected");
            tracer.trace("Requests to be processed: " + pendingRequests.size());
            // Example: with requests A then B queued and two callbacks, the calls run A-cb1,
            // A-cb2, B-cb1, B-cb2. A throwing callback ends the loop; the request it was handling
            // has already been removed, and later ones stay queued.
            while (!pendingRequests.isEmpty()) {
                Request request = pendingRequests.pollFirst();
                tracer.trace("Processing: " + request);
                for (SenseGoogleApiClientCallback<Request> callback : callbacks) {
                    callback.connected(quinoaContext, googleApiClient, request);
                }
            }
        } catch (Exception e) {
            tracer.traceError(e);
        } finally {
            // The idle cleanup is rescheduled whether or not delivery threw.
            sendEmptyMessageDelayed(MSG_CLEANUP, CLEANUP_TIMEOUT_MS);
        }
    }

    private void processReconnect() {
        try {
            tracer.trace("Processing reconnect from GoogleApiClient onConnectionSuspended");
            // If cleanup already ran, the reference is null and nothing is retried, but a cleanup
            // is still scheduled.
            if (googleApiClient != null) {
                tracer.trace("Trying to reconnect...");
                googleApiClient.h();
            }
        } catch (Exception e) {
            tracer.traceError(e);
        } finally {
            sendEmptyMessageDelayed(MSG_CLEANUP, CLEANUP_TIMEOUT_MS);
        }
    }

    private void processOnConnectionFailed() {
        tracer.trace("Processing GoogleApiClient onConnectionFailed");
        cleanup(true);
    }

    /**
     * clearPending false keeps queued requests for a client about to be rebuilt; true drops them.
     */
    private void cleanup(boolean clearPending) {
        try {
            tracer.trace("Cleaning up");

            int pendingRequestsSize = pendingRequests.size();
            if (pendingRequestsSize > 0) {
                tracer.traceWarning("Unprocessed requests: " + pendingRequestsSize);
            }

            if (googleApiClient != null) {
                googleApiClient.c(this);
                googleApiClient.b((f.c_2)this);
                if (googleApiClient.j()) {
                    tracer.trace("Disconnecting GoogleApiClient");
                    googleApiClient.g();
                }
            }
        } catch (Exception e) {
            tracer.traceError(e);
        } finally {
            if (clearPending) {
                pendingRequests.clear();
            }
            // Cleared in finally so that a throwing teardown still leaves the next request to
            // build a fresh client.
            googleApiClient = null;
        }
    }

    private void logError(EventTypes eventType, Map<String, String> eventData) {
        try {
            // The most recently queued request, if any, is reported as asked_by; an empty queue or
            // an empty toString omits the field.
            Request last = pendingRequests.peekLast();
            String askedBy = last != null ? last.toString() : "";
            if (!TextUtils.isEmpty(askedBy)) {
                eventData.put("asked_by", askedBy);
            }
            getGeneralEventLogger().log(new GenericEventData(new Date(), eventType, eventData), false);
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    /**
     * Package-private and non-final, so a same-package subclass can return another logger.
     */
    GeneralEventLogger getGeneralEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }

    /**
     * Returns the live deque, not a copy.
     */
    Deque<Request> getPendingRequests() {
        return pendingRequests;
    }

    void setGoogleApiClient(f googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    f getGoogleApiClient() {
        return googleApiClient;
    }

}
