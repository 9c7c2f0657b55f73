/*
 * Listens to the rotation vector sensor on its own background thread and turns readings into event
 * data for registered callbacks. Start registers this listener at the configured microsecond rate
 * on a handler thread that is created when first needed. Stop unregisters the listener and quits
 * that thread. The isStarted flag turns a repeated start or stop into a no-op. Each reading is
 * passed on only when the interval helper reports that its interval has passed, and callbacks can
 * be added or removed while readings are being delivered.
 */
package com.talvato.android.quinoa.lib.components.rotationvector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RotationVectorHighFrequencySensorEventProducer implements SensorEventListener, IControlComponentSourceEventProducers {

    /**
     * Copy-on-write means onSensorChanged walks a snapshot on the handler thread, so adding or
     * removing callbacks from other threads never throws ConcurrentModificationException during
     * delivery.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<>();
    private final AppContext appContext;
    /**
     * Null before the first start and again after each stop; getHandler fills it in when needed.
     */
    private Handler handler;
    private SensorTimestampConverter timestampConverter;
    private TimeIntervalHelper timeIntervalHelper;
    private final int rateUs;
    /**
     * Set by start and cleared by stop; getStatus reports it, and it makes repeated start or stop
     * calls do nothing.
     */
    private boolean isStarted;

    /**
     * Constructs rotation vector sensor event producer
     * @param appContext                application context
     * @param rateUs                    the rate at which to listen to messages in microseconds
     * @param timestampConverter        timestamp converter for converting from nanoseconds timestamps from sensor to milli intervals
     * @param timeIntervalHelper        time interval helper to discard events that occur before required time interval
     */
    public RotationVectorHighFrequencySensorEventProducer(final AppContext appContext,
                                                           final int rateUs,
                                                           final SensorTimestampConverter timestampConverter,
                                                           final TimeIntervalHelper timeIntervalHelper) {
        this.appContext = appContext;
        this.rateUs = rateUs;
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
    public void start(QuinoaContext context) {
        if (!isStarted) {
            isStarted = true;
            SensorHelper sensorHelper = context.getSensorHelper();
            // Passing the handler makes Android deliver onSensorChanged on the handler thread
            // rather than on the main thread.
            sensorHelper.registerListener(this, sensorHelper.getRotationVector(), rateUs, getHandler());
        }
    }

    @Override
    public void stop(QuinoaContext context) {
        if (isStarted) {
            isStarted = false;
            SensorHelper sensorHelper = context.getSensorHelper();
            // Unregistering comes before the looper is quit, so the sensor stops posting readings
            // to the thread before that thread is shut down.
            sensorHelper.unregisterListener(this, sensorHelper.getRotationVector());
            stopHandler();
        }
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.ROTATION_VECTOR;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "RotationVector";
    }

    @Override
    public void onSensorChanged(final SensorEvent sensorEvent) {
        // A reading that arrives before the interval has passed is dropped outright, not buffered,
        // and no callback sees it.
        if (timeIntervalHelper.hasPassed()) {
            for (IRecordEventData eventCallback : eventCallbacks) {
                // A new wrapper and a new event are built for each callback. The event is stamped
                // with the wall-clock time at which the reading is handled, not with the sensor's
                // own timestamp.
                SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(sensorEvent, timestampConverter);
                eventCallback.onEventOccurred(this, new RotationVectorHighFrequencySensorEventData(sensorEventWrapper, System.currentTimeMillis()));
            }
        }
    }

    /**
     * Accuracy changes are ignored and produce no events.
     */
    @Override
    public void onAccuracyChanged(final Sensor sensor, final int i) {}

    private Handler getHandler() {
        if (handler == null) {
            // A HandlerThread has to be started before getLooper, which blocks until the thread's
            // looper is ready and returns null for a thread that was never started.
            HandlerThread handlerThread = new HandlerThread("RotationVector");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    private void stopHandler() {
        if (handler != null) {
            Looper looper = handler.getLooper();
            // Quitting ends the background thread and discards any readings still queued on it.
            looper.quit();
            // a quit looper cannot be reused, so a later start creates a new one
            handler = null;
        }
    }

    /**
     * Returns the same microsecond rate that start passes to registerListener.
     */
    int getSensorInterval() {
        return rateUs;
    }

    TimeIntervalHelper getTimeIntervalHelper() {
        return timeIntervalHelper;
    }

    @Override
    public String toString() {
        return "RotationVectorHighFrequencySensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", timeIntervalHelper=" + timeIntervalHelper +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                '}';
    }
}
