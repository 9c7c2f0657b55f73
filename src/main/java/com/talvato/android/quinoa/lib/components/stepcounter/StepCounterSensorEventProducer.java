/*
 * Listens to the step counter sensor on its own background thread. Each reading that a time
 * interval filter lets through becomes a StepCounterSensorEventData handed to every registered
 * callback. start registers the listener at a rate taken from the same TimeIntervalHelper that
 * later filters events, creating the handler thread on first need; stop unregisters the listener
 * and shuts that thread down. The isStarted flag turns repeated start or stop calls into no-ops,
 * and getStatus reports it.
 */
package com.talvato.android.quinoa.lib.components.stepcounter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.HandlerThread;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The StepCounterSensorEventProducer is an implementation of the IControlComponentSourceEventProducers interface which
 * allows StepCounter {@link android.hardware.SensorEvent} to be read back.  Any events are passed back to the registered
 * IRecordEventData callbacks.
 */
public class StepCounterSensorEventProducer implements SensorEventListener, IControlComponentSourceEventProducers {

    /**
     * Null before the first start and again after each stop. It owns the looper of the thread on
     * which sensor events arrive.
     */
    private Handler handler;
    /**
     * A copy-on-write list lets onSensorChanged iterate a snapshot while callbacks are added or
     * removed, without ConcurrentModificationException. A callback added twice receives each event
     * twice, and remove drops only its first occurrence.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<IRecordEventData>();
    private final AppContext appContext;
    private SensorTimestampConverter timestampConverter;
    private TimeIntervalHelper timeIntervalHelper;

    private boolean isStarted = false;

    public StepCounterSensorEventProducer(AppContext appContext, final SensorTimestampConverter timestampConverter, TimeIntervalHelper timeIntervalHelper) {
        this.appContext = appContext;
        this.timestampConverter = timestampConverter;
        this.timeIntervalHelper = timeIntervalHelper;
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
    public void start(QuinoaContext quinoaContext) {
        if (!isStarted) {
            isStarted = true;
            SensorHelper sensorHelper = quinoaContext.getSensorHelper();
            // The requested rate comes from the filter's own interval, converted from milliseconds
            // by TimeConstants.MICROSECOND, so sensor delivery and the hasPassed check use one
            // period.
            int intervalInMicroSeconds = TimeConstants.MICROSECOND.fromMsAsInt(timeIntervalHelper.getIntervalInMillis());
            sensorHelper.registerListener(this, sensorHelper.getStepCounter(), intervalInMicroSeconds, getHandler());
        }
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        if (isStarted) {
            isStarted = false;
            SensorHelper sensorHelper = quinoaContext.getSensorHelper();
            // Unregistering before the looper quits means the sensor no longer targets this
            // handler when its thread ends.
            sensorHelper.unregisterListener(this, sensorHelper.getStepCounter());
            // Clearing the handler makes the next start build a new thread, because a quit looper
            // cannot process messages again.
            stopHandler();
        }
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.STEP_COUNTER;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "StepCounter";
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Checked once per sensor event, so when it returns false the reading is dropped for every
        // callback, not just one.
        if (timeIntervalHelper.hasPassed()) {
            for (IRecordEventData eventCallback : eventCallbacks) {
                // A separate wrapper and data object are built for each callback, so callbacks
                // share no instance. The Date is the wall-clock time of delivery, not the sensor
                // time.
                final SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(event, timestampConverter);
                eventCallback.onEventOccured(this, new StepCounterSensorEventData(sensorEventWrapper, new Date()));
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Unused
    }

    /**
     * Returns the Handler used by this component.  If the Handler has not been created, a new one is created and started.
     *
     * @return The Handler used for this component.
     */
    private Handler getHandler() {
        // Only start calls this, and only while not started, so each start/stop cycle has at most
        // one handler thread.
        if (handler == null) {
            HandlerThread stepCounterHandlerThread = new HandlerThread("StepCounter");
            stepCounterHandlerThread.start();
            handler = new Handler(stepCounterHandlerThread.getLooper());
        }
        return handler;
    }

    /**
     * Stops the running HandlerThread.
     */
    private void stopHandler() {
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
    }

    @Override
    public String toString() {
        return "StepCounterSensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", timeIntervalHelper=" + timeIntervalHelper +
                ", isStarted=" + isStarted +
                '}';
    }

    /**
     * Package-private accessor for the helper given at construction.
     */
    TimeIntervalHelper getTimeIntervalHelper() {
        return timeIntervalHelper;
    }
}
