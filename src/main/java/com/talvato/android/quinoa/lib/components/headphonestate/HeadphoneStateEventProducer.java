/*
 * Reads headphone state on request and reports it as an event. trigger asks the
 * AwarenessApiHandler for the state, passing this object as the result receiver and a 500 ms
 * timeout. onResult maps the reply to UNKNOWN, PLUGGED_IN or UNPLUGGED and hands one
 * HeadphoneStateEventData to each callback. start and stop only flip a flag, so results that
 * arrive while stopped are dropped.
 */
package com.talvato.android.quinoa.lib.components.headphonestate;

import com.google.android.gms.a.b.a_2;
import com.google.android.gms.common.api.k;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlTriggerableComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.playservices.awareness.AwarenessApiHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HeadphoneStateEventProducer implements k<a_2>, IControlTriggerableComponentSourceEventProducers {

    private static final Tracer TRACER = new Tracer("HeadphoneStateEventProducer");
    /**
     * Timeout in milliseconds passed with every headphone-state request.
     */
    private static final long REQUEST_TIMEOUT_MS = 500;

    /**
     * A plain ArrayList, iterated in onResult while addCallback and removeCallback modify it
     * directly.
     */
    private final List<IRecordEventData> callbacks = new ArrayList<>();
    private final AppContext appContext;
    private final AwarenessApiHandler awarenessApiHandler;
    /**
     * Volatile, so a write made by start or stop is visible to whichever thread delivers onResult.
     */
    private volatile boolean isStarted = false;

    public HeadphoneStateEventProducer(AppContext appContext, AwarenessApiHandler awarenessApiHandler) {
        this.appContext = appContext;
        this.awarenessApiHandler = awarenessApiHandler;
    }

    @Override
    public void addCallback(IRecordEventData iRecordEventData) {
        callbacks.add(iRecordEventData);
    }

    @Override
    public void removeCallback(IRecordEventData iRecordEventData) {
        callbacks.remove(iRecordEventData);
    }

    @Override
    public void start(QuinoaContext quinoaContext) {
        isStarted = true;
        TRACER.trace("Start");
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        isStarted = false;
        TRACER.trace("Stop");
    }

    @Override
    public void setAppContext(AppContext appContext) {
        // App context changes are ignored by this component.
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.HEADPHONE_STATE;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "HeadphoneState";
    }

    @Override
    public void trigger(QuinoaContext quinoaContext) {
        TRACER.trace("Requesting Headphone state");
        // Asynchronous: the outcome arrives later through onResult on this same object.
        awarenessApiHandler.getHeadphoneState(this, REQUEST_TIMEOUT_MS);
    }

    @Override
    public void onResult(a_2 result) {
        // Checked when the result arrives rather than when it is requested, so a stop issued
        // between trigger and reply discards that reply.
        if (isStarted) {
            TRACER.trace("Got: " + result.a());

            int headphoneState;

            // If result.j_().c() is false or result.a() is null, the state is UNKNOWN; otherwise
            // result.a().a() equal to 1 gives PLUGGED_IN and any other value gives UNPLUGGED.
            if (!result.j_().c() || result.a() == null) {
                headphoneState = HeadphoneStateEventData.UNKNOWN;
            } else {
                headphoneState = result.a().a() == 1 ? HeadphoneStateEventData.PLUGGED_IN : HeadphoneStateEventData.UNPLUGGED;
            }

            // The timestamp is taken when the reply is processed, not when it was requested, and
            // one instance is shared by all callbacks.
            HeadphoneStateEventData headphoneStateEventData = new HeadphoneStateEventData(new Date(), headphoneState);
            for (IRecordEventData callback : callbacks) {
                callback.onEventOccured(this, headphoneStateEventData);
            }
        }
    }

    @Override
    public String toString() {
        return "HeadphoneStateEventProducer{" +
                "TRACER=" + TRACER +
                ", callbacks=" + callbacks +
                ", appContext=" + appContext +
                ", awarenessApiHandler=" + awarenessApiHandler +
                ", isStarted=" + isStarted +
                '}';
    }
}
