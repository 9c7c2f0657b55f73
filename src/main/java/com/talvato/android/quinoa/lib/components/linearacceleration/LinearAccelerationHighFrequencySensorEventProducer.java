/*
 * Forwards linear-acceleration readings to registered callbacks as
 * LinearAccelerationHighFrequencySensorEventData. start registers this listener with the
 * SensorHelper at rateUs, on a background HandlerThread made on first use. stop unregisters the
 * listener and quits that thread's looper, and isStarted makes repeated start or stop calls
 * no-ops. On each sensor change, the TimeIntervalHelper decides whether the reading is passed on.
 * When it is, every callback gets its own event built from the reading and the current wall-clock
 * milliseconds.
 */
package com.talvato.android.quinoa.lib.components.linearacceleration;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinearAccelerationHighFrequencySensorEventProducer implements SensorEventListener, IControlComponentSourceEventProducers
{
    /**
     * Copy-on-write, so delivery iterates over a snapshot while other threads add or remove
     * callbacks. A duplicate registration means duplicate delivery, and remove drops one
     * occurrence.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<>();
    private final AppContext appContext;
    private final int rateUs;

    private TimeIntervalHelper timeIntervalHelper;

    private boolean isStarted;
    private Handler handler;
    private SensorTimestampConverter timestampConverter;

    public LinearAccelerationHighFrequencySensorEventProducer(AppContext appContext, int rateUs, SensorTimestampConverter timestampConverter, TimeIntervalHelper timeIntervalHelper)
    {
        this.isStarted = false;
        this.appContext = appContext;
        this.rateUs = rateUs;
        this.timestampConverter = timestampConverter;
        this.timeIntervalHelper = timeIntervalHelper;
    }

    @Override
    public void addCallback(IRecordEventData eventItemcallback)
    {
        eventCallbacks.add(eventItemcallback);
    }

    @Override
    public void removeCallback(IRecordEventData eventItemcallback)
    {
        eventCallbacks.remove(eventItemcallback);
    }

    @Override
    public void start(QuinoaContext quinoaContext)
    {
        if (!isStarted)
        {
            // The flag is set before registering, so a second start call returns without
            // registering again.
            isStarted = true;
            SensorHelper sensorHelper = quinoaContext.getSensorHelper();
            // After a stop, handler is null, so this start creates a fresh thread, because a quit
            // looper cannot be reused.
            sensorHelper.registerListener(this, sensorHelper.getLinearAcceleration(), rateUs, getHandler());
        }
    }

    @Override
    public void stop(QuinoaContext quinoaContext)
    {
        if (isStarted)
        {
            isStarted = false;

            SensorHelper sensorHelper = quinoaContext.getSensorHelper();
            // Unregistering before quitting the looper stops the sensor from posting further
            // events to a handler whose looper is gone.
            sensorHelper.unregisterListener(this, sensorHelper.getLinearAcceleration());
            stopHandler();
        }
    }

    @Override
    public EventComponentStatuses getStatus()
    {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType()
    {
        return SensorComponentTypes.LINEAR_ACCELERATION;
    }

    @Override
    public AppContext getAppContext()
    {
        return appContext;
    }

    @Override
    public String getName()
    {
        return "LinearAcceleration";
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // The gate is checked once per reading rather than per callback, so all callbacks see the
        // same thinned stream.
        if(timeIntervalHelper.hasPassed())
        {
            for (IRecordEventData callback : eventCallbacks)
            {
                // The wrapper and event are rebuilt inside the loop, so each callback gets its own
                // instance. With no callbacks, nothing is built.
                SensorEventWrapper wrapper = SensorEventWrapper.createSensorEventWrapper(event, timestampConverter);
                // currentTimeMillis is read per callback, so callbacks of one reading may carry
                // slightly different timestamps.
                LinearAccelerationHighFrequencySensorEventData eventItem = new LinearAccelerationHighFrequencySensorEventData(wrapper, System.currentTimeMillis());
                callback.onEventOccurred(this, eventItem);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // nothing to do
    }

    private Handler getHandler()
    {
        if (handler == null)
        {
            HandlerThread handlerThread = new HandlerThread("LinearAcceleration");
            // The thread must be started before getLooper, which returns null for a thread that is
            // not alive.
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    private void stopHandler()
    {
        if (handler != null)
        {
            // Quitting the looper ends the HandlerThread. Clearing the field lets getHandler build
            // a new one on the next start.
            handler.getLooper().quit();
            handler = null;
        }
    }

    @Override
    public String toString()
    {
        return "LinearAccelerationHighFrequencySensorEventProducer{" +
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
     * Package-private accessors return the rate and gate that the builder configured, for code in
     * the same package.
     */
    int getSensorInterval()
    {
        return rateUs;
    }

    TimeIntervalHelper getTimeIntervalHelper()
    {
        return timeIntervalHelper;
    }
}
