/*
 * Holds one proximity reading, taken from a SensorEventWrapper plus the sensor's maximum range,
 * and writes its fields as JSON name/value pairs. It also compares by value. The event date is
 * kept by BaseEventData, and the two-argument writeDetails lets a visit part add its own fields
 * after the reading's.
 */
package com.talvato.android.quinoa.lib.components.proximity;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

public class ProximitySensorEventData extends BaseEventData {

  private static final Tracer TRACER =
      new Tracer(ProximitySensorEventData.class.getSimpleName());

  /**
   * This is the first value of the sensor event; the constructor reads index 0, so an event with
   * an empty values array throws there.
   */
  private final float distance;
  private final float maximumRange;
  private final int accuracy;
  private final long sensorTime;

  public ProximitySensorEventData(SensorEventWrapper event, Date eventDate,
      float maximumRange) {
    // The same date is passed as both of the first two base-class arguments.
    super(eventDate, eventDate, EventTypes.PROXIMITY);
    this.distance = event.getValues()[0];
    this.accuracy = event.getAccuracy();
    this.sensorTime = event.getSensorTimeInMillis();
    this.maximumRange = maximumRange;
  }

  public float getMaximumRange() {
    return maximumRange;
  }

  @Override
  public void writeDetails(JsonWriter writer) {
    // Pairs are written into an object the caller has already opened. An exception partway through
    // is traced and swallowed, so the writer may hold only some of the four pairs.
    try {
      writer.name("distance").value(distance)
          .name("maximum_range").value(maximumRange)
          .name("accuracy").value(accuracy)
          .name("sensor_time").value(sensorTime);
    } catch (Exception e) {
      TRACER.traceError(e);
    }
  }

  @Override
  public void writeDetails(JsonWriter writer, EventVisitDataPart visitPart) {
    // The reading's own fields go first, then the visit part writes into the same open object.
    writeDetails(writer);
    visitPart.writeDetails(writer);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }

    // Comparing getClass means an instance of a subclass is never equal to an instance of this
    // class.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }

    if (!super.equals(object)) {
      return false;
    }

    ProximitySensorEventData that = (ProximitySensorEventData) object;

    // Float.compare treats NaN as equal to NaN and treats +0.0 as different from -0.0.
    return Float.compare(that.distance, distance) == 0
           && Float.compare(that.maximumRange, maximumRange) == 0
           && accuracy == that.accuracy
           && sensorTime == that.sensorTime;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // The != test treats -0.0f as equal to +0.0f, so both zeros hash to 0. Objects that
    // Float.compare finds equal therefore still get equal hashes.
    result = 31 * result + (distance != +0.0f ? Float.floatToIntBits(distance) : 0);
    result = 31 * result + (maximumRange != +0.0f ? Float.floatToIntBits(maximumRange) : 0);
    result = 31 * result + accuracy;
    // The long is folded into an int by xoring its two halves: a sensorTime of 4294967301 (2^32 +
    // 5) gives 1 ^ 5 = 4.
    result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "ProximitySensorEventData{"
           + "distance=" + distance
           + ", maximumRange=" + maximumRange
           + ", accuracy=" + accuracy
           + ", sensorTime=" + sensorTime
           + "} " + super.toString();
  }

}
