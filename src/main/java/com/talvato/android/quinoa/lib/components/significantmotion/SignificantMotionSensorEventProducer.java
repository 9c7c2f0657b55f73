/*
 * Turns significant motion triggers into event data for registered callbacks. Start asks the
 * sensor helper for a trigger, and onTrigger hands an event to each callback before asking for the
 * next trigger, so notifications keep arriving until stop cancels the request. The isStarted flag
 * turns a repeated start or stop into a no-op. Each event carries the trigger's sensor timestamp
 * converted to milliseconds, along with the current date.
 */
package com.talvato.android.quinoa.lib.components.significantmotion;

import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Listens to motion related events
 */
public class SignificantMotionSensorEventProducer extends TriggerEventListener implements IControlComponentSourceEventProducers {

    private SensorTimestampConverter timestampConverter;
    /**
     * A callback added twice is notified twice per trigger, and removeCallback drops only the
     * first match.
     */
    private final List<IRecordEventData> eventCallbacks = new ArrayList<>();
    private final SensorHelper sensorHelper;
    private boolean isStarted = false;
    private final AppContext appContext;

    /**
     * Constructs motion sensor event producer
     * @param sensorHelper              sensor helper to manage detecting motion
     * @param appContext                application context
     * @param timestampConverter        timestamp converter for converting from nanoseconds timestamps from sensor to milli intervals
     */
    public SignificantMotionSensorEventProducer(final SensorHelper sensorHelper,
                                                final AppContext appContext,
                                                final SensorTimestampConverter timestampConverter) {
        this.sensorHelper = sensorHelper;
        this.appContext = appContext;
        this.timestampConverter = timestampConverter;
    }

    @Override
    public void addCallback(IRecordEventData eventCallback) {
        eventCallbacks.add(eventCallback);
    }


    @Override
    public void removeCallback(IRecordEventData eventCallback) {
        eventCallbacks.remove(eventCallback);
    }

    @Override
    public void start(QuinoaContext context) {
        if (!isStarted) {
            isStarted = true;
            // Android's significant motion sensor is a one-shot trigger that turns itself off
            // after it fires, which is why onTrigger has to request it again.
            sensorHelper.requestTriggerSensor(this, this.sensorHelper.getSignificantMotion());
        }
    }

    @Override
    public void stop(QuinoaContext context) {
        if (isStarted) {
            isStarted = false;
            // Cancelling drops the pending trigger request, so no onTrigger call follows unless
            // start is called again.
            sensorHelper.cancelTriggerSensor(this, this.sensorHelper.getSignificantMotion());
        }
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.SIGNIFICANT_MOTION;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "SignificantMotion";
    }

    @Override
    public void onTrigger(final TriggerEvent triggerEvent) {
        for (IRecordEventData eventCallback : eventCallbacks) {
            // The conversion and a new Date happen once per callback, so every callback gets its
            // own event object with the same sensorTime, while the dates can differ slightly.
            long sensorTime = this.timestampConverter.convertNanosTimestampToMillis(triggerEvent.timestamp);
            eventCallback.onEventOccured(this, new SignificantMotionSensorEventData(sensorTime, new Date()));
        }
        // re-request the sensor to be notified of another significant motion event
        sensorHelper.requestTriggerSensor(this, this.sensorHelper.getSignificantMotion());
    }

    @Override
    public String toString() {
        return "SignificantMotionSensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", sensorHelper=" + sensorHelper +
                ", appContext=" + appContext +
                ", timestampConverter=" + timestampConverter +
                ", isStarted=" + isStarted +
                "} " + super.toString();
    }
}
