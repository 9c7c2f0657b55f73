/*
 * Turns proximity sensor callbacks into ProximitySensorEventData and hands one to each registered
 * IRecordEventData callback. start registers this object as the listener through SensorHelper,
 * using a lazily created HandlerThread; stop unregisters it and quits that thread. The isStarted
 * flag turns a repeated start or stop into a no-op. Each incoming reading is forwarded only when
 * the TimeIntervalHelper's hasPassed returns true. Both start and stop look up the proximity
 * sensor through the QuinoaContext they are given.
 */
package com.talvato.android.quinoa.lib.components.proximity;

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

public class ProximitySensorEventProducer implements SensorEventListener,
IControlComponentSourceEventProducers {

  /**
   * The copy-on-write list lets callbacks be added or removed while onSensorChanged iterates over
   * a snapshot, without a ConcurrentModificationException.
   */
  private final List<IRecordEventData> eventCallbacks = new CopyOnWriteArrayList<>();
  private final AppContext appContext;
  /**
   * This is the sampling rate in microseconds handed to registerListener, already converted by the
   * builder from the configured milliseconds.
   */
  private final int rateUs;
  private boolean isStarted;
  private Handler handler;
  private SensorTimestampConverter timestampConverter;
  private TimeIntervalHelper timeIntervalHelper;

  public ProximitySensorEventProducer(AppContext appContext, int rateUs,
      SensorTimestampConverter timestampConverter, TimeIntervalHelper timeIntervalHelper) {
    this.isStarted = false;
    this.appContext = appContext;
    this.rateUs = rateUs;
    this.timestampConverter = timestampConverter;
    this.timeIntervalHelper = timeIntervalHelper;
  }

  @Override
  public void addCallback(IRecordEventData callback) {
    eventCallbacks.add(callback);
  }

  @Override
  public void removeCallback(IRecordEventData callback) {
    eventCallbacks.remove(callback);
  }

  @Override
  public void start(QuinoaContext context) {
    if (!isStarted) {
      isStarted = true;
      SensorHelper sensorHelper = context.getSensorHelper();
      // getHandler builds a new thread on the first start and again after any stop, because
      // stopHandler nulls the field.
      sensorHelper.registerListener(this, sensorHelper.getProximity(), rateUs, getHandler());
    }
  }

  @Override
  public void stop(QuinoaContext context) {
    if (isStarted) {
      isStarted = false;
      SensorHelper sensorHelper = context.getSensorHelper();
      // The listener is detached before its delivery thread's looper is quit.
      sensorHelper.unregisterListener(this, sensorHelper.getProximity());
      stopHandler();
    }
  }

  @Override
  public EventComponentStatuses getStatus() {
    return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
  }

  @Override
  public SensorComponentTypes getType() {
    return SensorComponentTypes.PROXIMITY;
  }

  @Override
  public AppContext getAppContext() {
    return appContext;
  }

  @Override
  public String getName() {
    return "Proximity";
  }

  @Override
  public void onSensorChanged(SensorEvent eventData) {
    // The interval check runs once per sensor event, before the loop. When it returns false, no
    // callback sees that reading.
    if (timeIntervalHelper.hasPassed()) {
      for (IRecordEventData eventCallback : eventCallbacks) {
        // A fresh wrapper and data object are built for each callback, so no two callbacks share
        // an instance. Each also gets its own new Date, which can differ slightly between
        // callbacks.
        SensorEventWrapper event = SensorEventWrapper.createSensorEventWrapper(
            eventData,
            timestampConverter);
        // The maximum range is read from the sensor that raised this event at delivery time, not
        // stored at construction.
        eventCallback.onEventOccured(this,
            new ProximitySensorEventData(event, new Date(), eventData.sensor.getMaximumRange()));
      }
    }
  }

  /**
   * Accuracy-change callbacks are ignored; accuracy reaches the data only through each reading's
   * wrapper.
   */
  @Override
  public void onAccuracyChanged(Sensor sensor, int i) {
    // noop
  }

  /**
   * Lazily starts a HandlerThread named "Proximity" and binds a Handler to its looper.
   * HandlerThread.getLooper blocks until the thread has prepared that looper.
   */
  private Handler getHandler() {
    if (handler == null) {
      HandlerThread handlerThread = new HandlerThread("Proximity");
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
    }
    return handler;
  }

  private void stopHandler() {
    if (handler != null) {
      handler.getLooper().quit();
      // A quit looper cannot be reused, so a later start creates a new thread
      handler = null;
    }
  }

  @Override
  public String toString() {
    return "ProximitySensorEventProducer{"
           + "eventCallbacks=" + eventCallbacks
           + ", appContext=" + appContext
           + ", rateUs=" + rateUs
           + ", isStarted=" + isStarted
           + ", handler=" + handler
           + ", timestampConverter=" + timestampConverter
           + ", timeIntervalHelper=" + timeIntervalHelper
           + '}';
  }

  /**
   * Despite the name, this returns the microsecond rate, not the configured milliseconds.
   */
  int getSensorInterval() {
    return rateUs;
  }

  TimeIntervalHelper getTimeIntervalHelper() {
    return timeIntervalHelper;
  }

}
