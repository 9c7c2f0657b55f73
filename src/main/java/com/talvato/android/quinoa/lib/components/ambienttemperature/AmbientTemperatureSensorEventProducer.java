/*
 * Registers a listener on the device's ambient temperature sensor through SensorHelper and
 * forwards readings to the registered IRecordEventData callbacks as
 * AmbientTemperatureSensorEventData. start and stop are guarded by isStarted, so repeated calls do
 * nothing. start lazily creates a dedicated HandlerThread, and sensor events are delivered on its
 * looper. stop unregisters the listener and quits that looper. A reading is dropped unless the
 * TimeIntervalHelper, built from the configured interval, reports that it has passed.
 */
package com.talvato.android.quinoa.lib.components.ambienttemperature;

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

public class AmbientTemperatureSensorEventProducer implements SensorEventListener, IControlComponentSourceEventProducers {

    /**
     * Copy-on-write, so callbacks can be added or removed from other threads while onSensorChanged
     * iterates on the handler thread.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<>();
    private final AppContext appContext;
    private Handler handler;
    private SensorTimestampConverter timestampConverter;
    private TimeIntervalHelper timeIntervalHelper;
    /**
     * Rate handed to registerListener; it is fixed at construction, so a new interval needs a new
     * producer.
     */
    private final int rateUs;
    private boolean isStarted;

    public AmbientTemperatureSensorEventProducer(AppContext appContext, int rateUs, SensorTimestampConverter timestampConverter, TimeIntervalHelper timeIntervalHelper) {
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
            // getHandler runs before registration, so events are delivered on the background
            // looper rather than the calling thread.
            sensorHelper.registerListener(this, sensorHelper.getAmbientTemperature(), rateUs, getHandler());
        }
    }

    @Override
    public void stop(QuinoaContext context) {
        if (isStarted) {
            isStarted = false;
            SensorHelper sensorHelper = context.getSensorHelper();
            sensorHelper.unregisterListener(this, sensorHelper.getAmbientTemperature());
            // The listener is unregistered before the looper quits. stopHandler also clears the
            // handler field, so a later start creates a fresh thread.
            stopHandler();
        }
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.AMBIENT_TEMPERATURE;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "AmbientTemperature";
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The interval check runs once per sensor event, before the loop, so either every callback
        // gets the reading or none does.
        if (timeIntervalHelper.hasPassed()) {
            for (IRecordEventData data : eventCallbacks) {
                // A new wrapper and event object, each with its own Date, are built for each
                // callback, so callbacks never share an instance and their dates may differ
                // slightly.
                SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(sensorEvent, timestampConverter);
                data.onEventOccured(this, new AmbientTemperatureSensorEventData(sensorEventWrapper, new Date()));
            }
        }
    }

    /**
     * Accuracy changes are ignored; each event still records the accuracy read from its wrapper.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Creates and gets the handler for the events.
     *
     * @return the events handler.
     */
    private Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("AmbientTemperature");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        return handler;
    }

    private void stopHandler() {
        if (handler != null) {
            // Quitting the looper lets the HandlerThread's loop return, ending that thread.
            handler.getLooper().quit();
            handler = null;
        }
    }

    @Override
    public String toString() {
        return "AmbientTemperatureSensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", timeIntervalHelper=" + timeIntervalHelper +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                '}';
    }

    /**
     * Package-private accessors for the registration rate and the throttle helper, reachable only
     * from this package.
     */
    int getSensorInterval() {
        return rateUs;
    }

    TimeIntervalHelper getTimeIntervalHelper() {
        return timeIntervalHelper;
    }
}
