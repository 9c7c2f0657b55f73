/*
 * Holds one relative humidity reading taken from a SensorEventWrapper, writes its fields as JSON
 * name/value pairs, and compares by value. The event date lives in BaseEventData, and the
 * two-argument writeDetails appends a visit part's fields after the reading's own.
 */
package com.talvato.android.quinoa.lib.components.relativehumidity;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

public class RelativeHumiditySensorEventData extends BaseEventData {

  private static final Tracer TRACER = new Tracer(
      RelativeHumiditySensorEventData.class.getSimpleName());

  /**
   * This is the first value of the sensor event. An empty values array makes the constructor throw
   * when it reads index 0.
   */
  private final float humidityPercent;
  private final int accuracy;
  private final long sensorTime;

  public RelativeHumiditySensorEventData(SensorEventWrapper event, Date eventDate) {
    // The one date is passed as both of the first two base-class arguments.
    super(eventDate, eventDate, EventTypes.RELATIVE_HUMIDITY);
    this.humidityPercent = event.getValues()[0];
    this.accuracy = event.getAccuracy();
    this.sensorTime = event.getSensorTimeInMillis();
  }

  @Override
  public void writeDetails(JsonWriter writer) {
    try {
      // Pairs go into an object the caller has already opened. A failure partway through is traced
      // and swallowed, so the output may be missing later pairs.
      writer.name("humidity_percent").value(humidityPercent)
          .name("accuracy").value(accuracy)
          .name("sensor_time").value(sensorTime);
    } catch (Exception e) {
      TRACER.traceError(e);
    }
  }

  @Override
  public void writeDetails(JsonWriter writer, EventVisitDataPart visitDataPart) {
    // The reading's fields are written first, then the visit part adds its own to the same object.
    writeDetails(writer);
    visitDataPart.writeDetails(writer);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    // Comparing getClass means a subclass instance never equals an instance of this class.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    if (!super.equals(object)) {
      return false;
    }

    RelativeHumiditySensorEventData that = (RelativeHumiditySensorEventData) object;

    // Float.compare counts NaN as equal to NaN and separates +0.0 from -0.0.
    return Float.compare(that.humidityPercent, humidityPercent) == 0
           && accuracy == that.accuracy
           && sensorTime == that.sensorTime;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Under != both zeros skip floatToIntBits and hash to 0, which keeps equal objects hashing
    // equally.
    result = 31 * result + (humidityPercent != +0.0f ? Float.floatToIntBits(humidityPercent) : 0);
    result = 31 * result + accuracy;
    // The long's high and low halves are xored: a sensorTime of 2^32 + 7 yields 1 ^ 7 = 6.
    result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "RelativeHumiditySensorEventData{"
           + "humidityPercent=" + humidityPercent
           + ", accuracy=" + accuracy
           + ", sensorTime=" + sensorTime
           + "} " + super.toString();
  }
}
