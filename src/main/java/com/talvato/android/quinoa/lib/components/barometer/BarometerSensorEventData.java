/*
 * Captures one barometer reading from a copied sensor event as an event whose start and end are
 * both the given date. It keeps the first value as the pressure, along with the accuracy and the
 * reading's own time. It writes those three as JSON fields; the two-argument form then lets the
 * visit part add its own fields after them. Equality and hashing extend the base ones with the
 * three reading fields.
 */
package com.talvato.android.quinoa.lib.components.barometer;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * One barometer (air pressure, hPa) reading, written to JSON under pressure_hpa, accuracy and sensor_time.
 */
public class BarometerSensorEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer(BarometerSensorEventData.class.getSimpleName());

    private final float pressureInHectopascals;
    private final int accuracy;
    private final long sensorTime;

    public BarometerSensorEventData(SensorEventWrapper sensorEventWrapper, Date eventDate) {
        super(eventDate, eventDate, EventTypes.BAROMETER);
        // Only index 0 is read, so a values array of length zero would throw
        // ArrayIndexOutOfBoundsException here.
        this.pressureInHectopascals = sensorEventWrapper.getValues()[0];
        this.accuracy = sensorEventWrapper.getAccuracy();
        // The reading's wall-clock time from the converter is kept apart from eventDate, which the
        // caller supplies separately.
        this.sensorTime = sensorEventWrapper.getSensorTimeInMillis();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        // A failed write is traced and swallowed rather than thrown, so the caller carries on with
        // the rest of its JSON even if only some of these fields were written.
        try {
            writer.name("pressure_hpa").value(pressureInHectopascals)
                    .name("accuracy").value(accuracy)
                    .name("sensor_time").value(sensorTime);
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart) {
        writeDetails(writer);
        // The reading's fields come first, then the visit part's, into the same writer.
        eventVisitDataPart.writeDetails(writer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass never equals a plain barometer
        // event; super.equals then compares the dates and the type.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BarometerSensorEventData that = (BarometerSensorEventData) o;

        // Float.compare treats NaN as equal to NaN and tells 0.0f from -0.0f, unlike ==.
        if (Float.compare(that.pressureInHectopascals, pressureInHectopascals) != 0) return false;
        if (accuracy != that.accuracy) return false;
        return sensorTime == that.sensorTime;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // -0.0f != +0.0f is false, so negative zero also hashes to 0. equals tells the two zeros
        // apart, but equal objects still hash alike, which is what the contract needs.
        result = 31 * result + (pressureInHectopascals != +0.0f ? Float.floatToIntBits(pressureInHectopascals) : 0);
        result = 31 * result + accuracy;
        // This folds the long's high 32 bits into the low ones, the same way Long.hashCode does.
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "BarometerSensorEventData{" +
                "pressureInHectopascals=" + pressureInHectopascals +
                ", accuracy=" + accuracy +
                ", sensorTime=" + sensorTime +
                "} " + super.toString();
    }
}
