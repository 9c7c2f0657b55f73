/*
 * Delivers accelerometer readings from the SensorHelper to every registered callback. start
 * registers this listener at the configured rate with a Handler on its own HandlerThread, so
 * onSensorChanged runs on that thread. stop unregisters the listener and quits the looper. The
 * isStarted flag turns a repeated start or stop into a no-op. Callbacks live in a copy-on-write
 * list, so they can be added or removed while the sensor thread is dispatching.
 */
package com.talvato.android.quinoa.lib.components.accelerometer;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccelerometerHighFrequencySensorEventProducer implements SensorEventListener,
        IControlComponentSourceEventProducers {

    /**
     * Iteration in onSensorChanged walks a snapshot, so adding or removing a callback during
     * dispatch cannot throw ConcurrentModificationException.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<>();
    private final AppContext appContext;
    private Handler handler;
    private SensorTimestampConverter timestampConverter;
    /**
     * Passed unchanged to registerListener as the rate and reported back by getSensorInterval.
     */
    private final int rateUs;
    /**
     * Set before registering and cleared before unregistering, so each of start and stop only acts
     * on an actual state change.
     */
    private boolean isStarted;

    public AccelerometerHighFrequencySensorEventProducer(AppContext appContext, int rateUs,
                                                         SensorTimestampConverter timestampConverter) {
        this.appContext = appContext;
        this.rateUs = rateUs;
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
    public void start(QuinoaContext quinoaContext) {
        if (!isStarted) {
            isStarted = true;

            SensorHelper sensorHelper = quinoaContext.getSensorHelper();
            // getHandler creates the delivery thread on first use, so sensor events arrive on that
            // thread rather than the caller's.
            sensorHelper.registerListener(this, sensorHelper.getAccelerometer(), rateUs,
                    getHandler());
        }
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        if (isStarted) {
            isStarted = false;

            SensorHelper sensorHelper = quinoaContext.getSensorHelper();
            // The listener is unregistered before the looper is quit, so it is detached before its
            // delivery thread ends.
            sensorHelper.unregisterListener(this, sensorHelper.getAccelerometer());

            stopHandler();
        }
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.ACCELEROMETER;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "Accelerometer";
    }

    // SensorEventListener

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // A new wrapper and data object are built for each callback, so callbacks never share an
        // instance. With no callbacks the reading is dropped. The event time is the wall clock at
        // dispatch, while the wrapper converts the sensor's own timestamp with timestampConverter.
        for (IRecordEventData eventCallback : this.eventCallbacks) {

            SensorEventWrapper sensorEventWrapper =
                    SensorEventWrapper.createSensorEventWrapper(sensorEvent, timestampConverter);

            AccelerometerHighFrequencySensorEventData eventData =
                    new AccelerometerHighFrequencySensorEventData(sensorEventWrapper, System.currentTimeMillis());

            eventCallback.onEventOccurred(this, eventData);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Created lazily, once per start, on a thread named "Accelerometer". stopHandler resets it to
     * null, so the next start builds a new thread.
     */
    private Handler getHandler() {
        if(handler == null) {
            HandlerThread thread = new HandlerThread("Accelerometer");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        return handler;
    }

    private void stopHandler() {
        if(handler != null) {
            // Looper.quit discards messages still queued, so readings pending at stop are not
            // delivered.
            handler.getLooper().quit();
            // the looper is dead now, so a later start needs a new handler thread
            handler = null;
        }
    }

    @Override
    public String toString() {
        return "AccelerometerHighFrequencySensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                '}';
    }

    /**
     * Returns the rate given to the constructor.
     */
    int getSensorInterval() {
        return rateUs;
    }
}
