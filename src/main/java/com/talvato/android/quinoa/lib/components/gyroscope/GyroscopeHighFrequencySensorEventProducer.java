/*
 * Streams gyroscope readings to registered callbacks. start registers this object as a sensor
 * listener at rateUs microseconds and delivers events on a dedicated "Gyroscope" handler thread;
 * onSensorChanged then builds one GyroscopeHighFrequencySensorEventData per callback and passes it
 * on. stop unregisters the listener and quits that thread, and the next start creates a new one.
 * The isStarted flag makes repeated start or stop calls do nothing.
 */
package com.talvato.android.quinoa.lib.components.gyroscope;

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

public class GyroscopeHighFrequencySensorEventProducer implements SensorEventListener, IControlComponentSourceEventProducers {

    /**
     * Copy-on-write, so the loop in onSensorChanged walks a snapshot on the sensor thread while
     * addCallback or removeCallback run on another thread, without a
     * ConcurrentModificationException.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<>();
    private final AppContext appContext;
    /**
     * Created lazily by getHandler on start and set back to null by stopHandler on stop.
     */
    private Handler handler;
    private SensorTimestampConverter timestampConverter;
    private boolean isStarted;
    /**
     * Sampling period in microseconds, passed straight to registerListener and exposed through
     * getSensorInterval.
     */
    private final int rateUs;

    public GyroscopeHighFrequencySensorEventProducer(AppContext appContext, int rateUs,
                                                     SensorTimestampConverter timestampConverter) {
        this.appContext = appContext;
        this.rateUs = rateUs;
        this.timestampConverter = timestampConverter;
    }

    public void addCallback(IRecordEventData eventAction) {
        eventCallbacks.add(eventAction);
    }

    public void removeCallback(IRecordEventData eventAction) {
        eventCallbacks.remove(eventAction);
    }

    @Override
    public void start(QuinoaContext quinoaContext) {
        // A second start without a stop in between is ignored, so the listener is not registered
        // twice and no extra thread is created.
        if (!isStarted) {
            isStarted = true;
            SensorHelper sensorHelper = quinoaContext.getSensorHelper();
            SensorHelper.DeviceSensor sensor = sensorHelper.getGyroscope();
            // Passing the handler makes the sensor callbacks run on the "Gyroscope" thread rather
            // than on the caller's thread.
            sensorHelper.registerListener(this, sensor, rateUs, getHandler());
        }
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        if (isStarted) {
            isStarted = false;
            SensorHelper sensorHelper = quinoaContext.getSensorHelper();
            SensorHelper.DeviceSensor sensor = sensorHelper.getGyroscope();
            sensorHelper.unregisterListener(this, sensor);

            // The listener is unregistered first so the sensor stops posting to the handler before
            // its looper is shut down.
            stopHandler();
        }
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.GYROSCOPE;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "Gyroscope";
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The wrapper and data object are built inside the loop, so each callback receives its own
        // instance; with no callbacks nothing is built. The current wall-clock time is passed as
        // the data object's previousEventTime.
        for (IRecordEventData eventCallback : eventCallbacks) {
            SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(sensorEvent,
                    timestampConverter);
            GyroscopeHighFrequencySensorEventData eventItem =
                    new GyroscopeHighFrequencySensorEventData(sensorEventWrapper, System.currentTimeMillis());
            eventCallback.onEventOccurred(this, eventItem);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // We only care about changed values in this sensor
    }

    /**
     * The thread has to be started before getLooper is called, because a HandlerThread that has
     * not been started yields no looper.
     */
    private Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("Gyroscope");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    private void stopHandler() {
        if (handler != null) {
            // Quitting the looper ends the thread and drops any messages still queued; clearing
            // the field lets the next getHandler call start a fresh thread.
            handler.getLooper().quit();
            handler = null;
        }
    }

    @Override
    public String toString() {
        return "GyroscopeHighFrequencySensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                '}';
    }

    /* package */ int getSensorInterval() {
        // Package-private read access to the sampling period given at construction.
        return rateUs;
    }
}
