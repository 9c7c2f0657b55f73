/*
 * Connects the device barometer to the registered IRecordEventData callbacks, turning each
 * accepted sensor event into a BarometerSensorEventData. start registers this object as the
 * listener on a lazily created HandlerThread, and stop unregisters it and shuts that thread down.
 * Both are guarded by isStarted, so calling either twice in a row has no further effect. A
 * TimeIntervalHelper decides which sensor events are forwarded.
 */
package com.talvato.android.quinoa.lib.components.barometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.HandlerThread;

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

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarometerSensorEventProducer implements SensorEventListener, IControlComponentSourceEventProducers {
    /**
     * Copy-on-write, so add and remove calls from any thread don't disturb the loop in
     * onSensorChanged running on the handler thread.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<>();
    private final AppContext appContext;
    /**
     * Registration rate computed by the builder; final, so changing it means building a new
     * producer.
     */
    private final int rateUs;
    private boolean isStarted = false;
    private Handler handler;
    private SensorTimestampConverter timestampConverter;
    private TimeIntervalHelper timeIntervalHelper;

    public BarometerSensorEventProducer(AppContext appContext, int rateUs, SensorTimestampConverter timestampConverter, TimeIntervalHelper timeIntervalHelper) {
        this.appContext = appContext;
        this.rateUs = rateUs;
        this.timestampConverter = timestampConverter;
        this.timeIntervalHelper = timeIntervalHelper;
    }

    @Override
    public void addCallback(IRecordEventData eventData) {
        eventCallbacks.add(eventData);
    }

    @Override
    public void removeCallback(IRecordEventData eventData) {
        eventCallbacks.remove(eventData);
    }

    @Override
    public void start(QuinoaContext context) {
        if (!isStarted) {
            isStarted = true;
            SensorHelper sensorHelper = context.getSensorHelper();
            // The handler must exist before registration so events arrive on its background looper
            // instead of the caller's thread.
            sensorHelper.registerListener(this, sensorHelper.getBarometer(), rateUs, getHandler());
        }
    }

    @Override
    public void stop(QuinoaContext context) {
        if (isStarted) {
            isStarted = false;
            SensorHelper sensorHelper = context.getSensorHelper();
            sensorHelper.unregisterListener(this, sensorHelper.getBarometer());
            // Unregistering comes first so no events are delivered while the looper shuts down.
            // Clearing the handler lets a later start build a new thread.
            stopHandler();
        }
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.BAROMETER;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "Barometer";
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Throttle is consulted once per event, so all callbacks see the same accepted readings
        // and skipped ones reach nobody.
        if (timeIntervalHelper.hasPassed()) {
            for (IRecordEventData data: eventCallbacks) {
                // Each callback gets its own wrapper, event object and Date, so no instance is
                // shared between callbacks.
                SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(sensorEvent, timestampConverter);
                data.onEventOccured(this, new BarometerSensorEventData(sensorEventWrapper, new Date()));
            }
        }
    }

    /**
     * Left empty: accuracy changes are not reported as separate events.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Creates and gets the handler for the events.
     *
     * @return the events handler.
     */
    private Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("Barometer");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        return handler;
    }

    private void stopHandler() {
        if (handler != null) {
            // Quitting the looper makes the HandlerThread's loop return and the thread finish.
            handler.getLooper().quit();
            handler = null;
        }
    }

    @Override
    public String toString() {
        return "BarometerSensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", timeIntervalHelper=" + timeIntervalHelper +
                '}';
    }

    /**
     * Package-private accessors exposing the rate and throttle helper to code in this package.
     */
    int getSensorInterval() {
        return rateUs;
    }

    TimeIntervalHelper getTimeIntervalHelper() {
        return timeIntervalHelper;
    }
}
