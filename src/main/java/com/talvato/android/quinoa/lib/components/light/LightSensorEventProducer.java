/*
 * Forwards light-sensor readings to registered callbacks. start registers this listener with the
 * SensorHelper at rateUs, on a background HandlerThread created on first use. stop unregisters the
 * listener and quits that thread's looper, and isStarted turns repeated start or stop calls into
 * no-ops. Each sensor change first asks the TimeIntervalHelper whether its interval has passed;
 * only then does it build a LightSensorEventData for each callback, stamped with the current Date.
 */
package com.talvato.android.quinoa.lib.components.light;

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

public class LightSensorEventProducer implements SensorEventListener, IControlComponentSourceEventProducers
{
    /**
     * Copy-on-write, so the loop in onSensorChanged iterates over a snapshot and callbacks can be
     * added or removed from other threads mid-delivery. A callback added twice is called twice,
     * and remove drops one occurrence.
     */
    private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<>();
    private final AppContext appContext;
    private final int rateUs;

    private TimeIntervalHelper timeIntervalHelper;

    private boolean isStarted = false;
    private Handler handler;
    private SensorTimestampConverter timestampConverter;

    public LightSensorEventProducer(AppContext appContext, int rateUs, SensorTimestampConverter timestampConverter, TimeIntervalHelper timeIntervalHelper)
    {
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
            isStarted = true;

            SensorHelper sensorHelper = quinoaContext.getSensorHelper();

            // A handler is needed here. After stop, handler is null, so the next start builds a
            // fresh thread, because a quit looper cannot be reused.
            sensorHelper.registerListener(this, sensorHelper.getLight(), rateUs, getHandler());
        }
    }

    @Override
    public void stop(QuinoaContext quinoaContext)
    {
        if (isStarted)
        {
            isStarted = false;

            SensorHelper sensorHelper = quinoaContext.getSensorHelper();
            // Unregistering before the looper quits stops the sensor from posting further events
            // to a handler whose looper is gone.
            sensorHelper.unregisterListener(this, sensorHelper.getLight());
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
        return SensorComponentTypes.LIGHT;
    }

    @Override
    public AppContext getAppContext()
    {
        return appContext;
    }

    @Override
    public String getName()
    {
        return "Light";
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // The gate is checked once per sensor event, not once per callback, so every callback
        // receives the same subset of readings.
        if (timeIntervalHelper.hasPassed())
        {
            for (IRecordEventData callback : eventCallbacks)
            {

                // The wrapper and event data are rebuilt inside the loop, so each callback gets
                // its own instance. With no callbacks, nothing is built at all.
                SensorEventWrapper wrapper = SensorEventWrapper.createSensorEventWrapper(event, timestampConverter);
                // The Date is taken per callback at delivery, so callbacks of one reading can
                // carry slightly different times.
                LightSensorEventData eventData = new LightSensorEventData(wrapper, new Date());

                callback.onEventOccured(this, eventData);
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
            HandlerThread handlerThread = new HandlerThread("Light");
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
            handler.getLooper().quit();
            handler = null;
        }
    }

    @Override
    public String toString()
    {
        return "LightSensorEventProducer{" +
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
     * Package-private accessors expose the rate and gate that the builder configured, for code in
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
