/*
 * Runs as a scheduled task that uploads one saved notification event. It rebuilds the event from
 * the task extras and sends its fields as query parameters on a GET request. runTask first stores
 * the SDK context in a field that the later helpers read. It uploads only when the user is marked
 * as being in the United States or the task asks for data collection verification. If the upload
 * fails, the event stays in local storage and the task reports failure; otherwise the event is
 * removed.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.os.Bundle;

import com.google.android.gms.gcm.e;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;
import com.talvato.android.quinoa.lib.UserDataManager;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;
import com.talvato.android.quinoa.lib.helpers.QueryParamsInterceptor;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends notification events to the backend
 */
public class NotificationEventUploaderService extends BaseGcmTaskService {

    /**
     * These keys must match the ones written when BaseNotificationReceiver and
     * NotificationEventsCheckerReceiver schedule this task.
     */
    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    public static final String EXTRA_EVENT_ACTION_ID = "extra_event_action_id";
    public static final String EXTRA_EVENT_TIMESTAMP = "extra_event_timestamp";

    /**
     * Set at the start of runTask. getUserId_2, getAppId and getNotificationEventsManager read
     * this field, so they only work after runTask has assigned it.
     */
    private QuinoaContext quinoaContext;



    @Override
    public void initializeTask(QuinoaContext context) {

    }

    @Override
    public int runTask(e taskParams) {
        boolean success = true;
        quinoaContext = getQuinoaContext();

        Bundle extras = taskParams.b();
        // A null bundle counts as no verification request.
        boolean dataCollectionVerification = extras != null && extras.getBoolean("data_collection_verification_extra", false);
        QuinoaNotificationEvent eventData = getNotificationEventFromBundle(extras);

        boolean isInUS = getUserDataManager(getQuinoaContext()).getIsInUnitedStates();

        // Check to run based on region
        if (isInUS || dataCollectionVerification) {
            Response response = executeRequest(eventData);
            // A null response means the call threw and the exception was already handled in
            // executeRequest. A response outside the 2xx range also counts as a failure.
            if (response == null || !response.isSuccessful()) {
                success = false;
            }
        } else {
            // success stays true on this branch, so the event is removed from storage without
            // being sent.
            tracer.trace("Not uploading events because of region restriction");
        }

        if (success) {
            // unless the upload failed remove the notification event from the local storage
            getNotificationEventsManager().removeNotificationEvent(eventData);
        }

        // 0 is success, 2 is failure
        return success ? 0 : 2;
    }

    /**
     * Executes the network request for the events
     * @param eventData The event to send
     * @return The response from the request
     */
    Response executeRequest(QuinoaNotificationEvent eventData) {
        HttpUrl httpUrl = buildUrl(eventData);
        tracer.trace("Uploading notification event to url " + httpUrl);

        // build the request with the URL
        Request request = new Request.Builder()
                .url(httpUrl)
                .get()
                .build();

        // send the request
        OkHttpClient client = getOkHttpClient();
        Response response = null;
        try {
            // execute blocks until the call finishes. Any exception, including a network failure,
            // goes to HttpExceptionHandler and leaves the returned response null.
            response = client.newCall(request).execute();
            tracer.trace("HTTP Code is " + response.code());
            tracer.trace("Body " + response.body().string());
        } catch (Exception ex) {
            getHttpExceptionHandler().handle(tracer, ex);
        }

        return response;
    }

    /**
     * Builds the HTTP/HTTPS url with query parameters to use in the GET request
     * @param eventData The data of the event
     * @return The URL to use for the GET request
     */
    HttpUrl buildUrl(QuinoaNotificationEvent eventData) {
        // For example, timestamp 1500, action 2 and id "n1" add p=2, ts=1500, act=2 and nid=n1 to
        // the endpoint's query. addQueryParameter percent-encodes each value.
        HttpUrl parsed = HttpUrl.parse(getBaseUrl());
        HttpUrl.Builder builtUrl = parsed.newBuilder();
        builtUrl.addQueryParameter("p", "2");
        builtUrl.addQueryParameter("ts", String.valueOf(eventData.getEventTimestamp()));
        builtUrl.addQueryParameter("act", String.valueOf(eventData.getActionId()));
        builtUrl.addQueryParameter("nid", eventData.getNotificationId());
        return builtUrl.build();
    }

    private QuinoaNotificationEvent getNotificationEventFromBundle(Bundle bundle) {
        String extraNotificationId = bundle.getString(EXTRA_NOTIFICATION_ID);
        // Bundle returns 0 for an absent int or long key, so a missing action or timestamp becomes
        // 0.
        int extraActionId = bundle.getInt(EXTRA_EVENT_ACTION_ID);
        long extraTimestamp = bundle.getLong(EXTRA_EVENT_TIMESTAMP);
        return new QuinoaNotificationEvent(extraNotificationId, extraActionId, extraTimestamp);
    }

    String getUserId_2() {
        return new UserDataManager(quinoaContext).getUserId();
    }

    String getAppId() {
        return quinoaContext.getAppId();
    }

    String getBaseUrl() {
        return QuinoaSettingsManager.getInstance().getNotificationEventUploadEndpoint();
    }

    /**
     * Derives a client from the shared OkHttp client, so it reuses that client's connection pool
     * and dispatcher. It adds an interceptor built from the context and the user id. A new client
     * is built on every call.
     */
    OkHttpClient getOkHttpClient() {
        return OkHttpSingleton.getInstance().getOkHttpClient()
                .newBuilder()
                .addInterceptor(new QueryParamsInterceptor(getQuinoaContext(), getUserId_2()))
                .build();
    }

    QuinoaNotificationEventsManager getNotificationEventsManager() {
        return new QuinoaNotificationEventsManager(quinoaContext);
    }

    HttpExceptionHandler getHttpExceptionHandler() {
        return new HttpExceptionHandler();
    }
}
