/*
 * Bridges activity-recognition updates to registered callbacks through a broadcast. start
 * registers this receiver for the configured action, then asks the ActivityClientHandler to
 * deliver updates at the detection interval to a broadcast PendingIntent with that same action.
 * onReceive turns each matching intent into ActivityEventData and passes it to every callback.
 * stop undoes both steps in reverse order, and isStarted makes repeated calls no-ops.
 */
package com.talvato.android.quinoa.lib.components.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IControlContinuousEventProducer;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.playservices.activity.ActivityClientHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityContinuousEventProducer extends BroadcastReceiver implements IControlComponentSourceEventProducers, IControlContinuousEventProducer {

    private static final Tracer TRACER = new Tracer("ActivityContinuousEventProducer");

    /**
     * Each action is used both as the receiver's filter and as the PendingIntent's action, so the
     * two producer kinds get separate broadcasts.
     */
    static final String ACTION_CONTINUOUS = "com.talvato.android.quinoa.lib.action.CONTINUOUS_ACTIVITY_UPDATES";
    static final String ACTION_SENSOR_PULLING = "com.talvato.android.quinoa.lib.action.SENSOR_PULLING_ACTIVITY_UPDATES";

    /**
     * Duplicates are allowed, so a callback added twice is called twice per update. removeCallback
     * drops only the first occurrence.
     */
    private final List<IRecordEventData> callbacks = new ArrayList<>();
    private QuinoaContext quinoaContext;
    private AppContext appContext;
    private ActivityClientHandler activityClientHandler;
    private long detectionIntervalMs;
    private String receiveUpdatesIntentAction;
    private boolean isStarted = false;

    public ActivityContinuousEventProducer(QuinoaContext quinoaContext,
                                           AppContext appContext,
                                           ActivityClientHandler activityClientHandler,
                                           long detectionIntervalMs,
                                           String receiveUpdatesIntentAction) {
        this.quinoaContext = quinoaContext;
        this.appContext = appContext;
        this.activityClientHandler = activityClientHandler;
        this.detectionIntervalMs = detectionIntervalMs;
        this.receiveUpdatesIntentAction = receiveUpdatesIntentAction;
    }

    @Override
    public void addCallback(IRecordEventData eventCallback) {
        callbacks.add(eventCallback);
    }

    @Override
    public void removeCallback(IRecordEventData eventCallback) {
        callbacks.remove(eventCallback);
    }

    @Override
    public void start(QuinoaContext context) {
        if (!isStarted) {
            isStarted = true;

            TRACER.trace("Start");

            // The receiver is registered before monitoring starts, so a listener is in place for
            // the first broadcast.
            quinoaContext.registerReceiver(this, new IntentFilter(receiveUpdatesIntentAction));

            activityClientHandler.startMonitoringActivity(detectionIntervalMs, buildPendingIntent());
        }
    }

    @Override
    public void stop(QuinoaContext context) {
        if (isStarted) {
            isStarted = false;

            TRACER.trace("Stop");

            // The PendingIntent is rebuilt exactly as in start from the same action, so the
            // handler is given a matching intent for the request to stop.
            activityClientHandler.stopMonitoringActivity(buildPendingIntent());

            quinoaContext.unregisterReceiver(this);
        }
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.ACTIVITY;
    }

    @Override
    public String getName() {
        return "Activity";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents that fail this check on the result class are ignored silently; only intents that
        // pass are converted and dispatched.
        if (ActivityRecognitionResult.a(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.b(intent);
            TRACER.trace("Received update [" + intent.getAction() + "]: " + result);
            onActivityUpdated(result);
        }
    }

    private void onActivityUpdated(ActivityRecognitionResult result) {
        try {
            // The Date is the time of reception. The try covers the whole loop, so an exception
            // from one callback is traced and the remaining callbacks miss this update.
            ActivityEventData activityEventData = new ActivityEventData(new Date(), result);
            for (IRecordEventData eventCallback : callbacks) {
                eventCallback.onEventOccured(this, activityEventData);
            }
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    private PendingIntent buildPendingIntent() {
        // Built the same way in both start and stop, so the intent's action always equals
        // receiveUpdatesIntentAction.
        Intent intent = quinoaContext.createIntent(receiveUpdatesIntentAction);
        return quinoaContext.createBroadcastPendingIntent(intent);
    }

    @Override
    public String toString() {
        return "ActivityContinuousEventProducer{" +
                "callbacks=" + callbacks +
                ", quinoaContext=" + quinoaContext +
                ", appContext=" + appContext +
                ", activityClientHandler=" + activityClientHandler +
                ", detectionIntervalMs=" + detectionIntervalMs +
                ", receiveUpdatesIntentAction='" + receiveUpdatesIntentAction + '\'' +
                ", isStarted=" + isStarted +
                "} " + super.toString();
    }

    /**
     * Returns the interval given to the constructor.
     */
    long getDetectionIntervalMs() {
        return detectionIntervalMs;
    }

    /**
     * Returns the intent action chosen by the builder.
     */
    String getReceiveUpdatesIntentAction() {
        return receiveUpdatesIntentAction;
    }
}
