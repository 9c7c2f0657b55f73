/*
 * Captures one ambient light reading from a sensor event wrapper and writes its lux, accuracy and
 * sensor time into the event JSON. Equality, hash and text extend the base class's with those
 * three values.
 */
package com.talvato.android.quinoa.lib.components.light;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * One ambient light (lux) reading, written to JSON under light_lux, accuracy and sensor_time.
 */
public class LightSensorEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer(LightSensorEventData.class.getSimpleName());

    private final float illuminanceInLux;
    private final int accuracy;
    private final long sensorTime;

    public LightSensorEventData(SensorEventWrapper sensorEventWrapper, Date eventDate) {
        // The given date is used as both base dates, because one reading marks a single moment.
        super(eventDate, eventDate, EventTypes.LIGHT);
        // Only the first value is kept, so the wrapper must carry at least one value or this
        // throws.
        this.illuminanceInLux = sensorEventWrapper.getValues()[0];
        this.accuracy = sensorEventWrapper.getAccuracy();
        this.sensorTime = sensorEventWrapper.getSensorTimeInMillis();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            // All three fields go into the same object; a writer failure is traced and may leave
            // later fields unwritten.
            writer.name("light_lux").value(illuminanceInLux)
                    .name("accuracy").value(accuracy)
                    .name("sensor_time").value(sensorTime);
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart) {
        // The light fields are written before the visit part's details.
        writeDetails(writer);
        eventVisitDataPart.writeDetails(writer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LightSensorEventData that = (LightSensorEventData) o;

        // Float.compare makes NaN readings equal to each other and tells 0.0 from -0.0.
        if (Float.compare(that.illuminanceInLux, illuminanceInLux) != 0) return false;
        if (accuracy != that.accuracy) return false;
        return sensorTime == that.sensorTime;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A +0.0f lux adds 0; any other value adds its float bits.
        result = 31 * result + (illuminanceInLux != +0.0f ? Float.floatToIntBits(illuminanceInLux) : 0);
        result = 31 * result + accuracy;
        // Folds the 64-bit time into 32 bits by XOR of its halves, as Long.hashCode does.
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "LightSensorEventData{" +
                "illuminanceInLux=" + illuminanceInLux +
                ", accuracy=" + accuracy +
                ", sensorTime=" + sensorTime +
                "} " + super.toString();
    }
}
