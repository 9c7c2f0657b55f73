/*
 * Captures one step counter reading (its first value, accuracy and sensor time) as an immutable
 * event and writes those three fields to JSON as name/value pairs. The base event gets the given
 * date as both start and end time, so each instance marks a single instant. Equality and hashing
 * extend the base event's with the three readings.
 */
package com.talvato.android.quinoa.lib.components.stepcounter;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * StepCounterSensorEventData is responsible for storing data about an StepCounter Sensor.Event.
 */
public class StepCounterSensorEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer(StepCounterSensorEventData.class.getSimpleName());

    private final float steps;
    private final int accuracy;
    private final long sensorTime;

    public StepCounterSensorEventData(final SensorEventWrapper sensorEventWrapper, final Date eventStartTime) {
        super(eventStartTime, eventStartTime, EventTypes.STEP_COUNTER);
        // Takes the first element of the wrapper's values, so an empty array throws
        // ArrayIndexOutOfBoundsException here.
        this.steps = sensorEventWrapper.getValues()[0];
        this.accuracy = sensorEventWrapper.getAccuracy();
        this.sensorTime = sensorEventWrapper.getSensorTimeInMillis();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        // Any exception from the writer, such as an IOException or a call made in the wrong JSON
        // state, is traced and swallowed. Fields written before the failure stay in the output,
        // and the caller is not told.
        try {
            writer
                .name("steps").value(steps)
                .name("accuracy").value(accuracy)
                .name("sensor_time").value(sensorTime);
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart dataPart) {
        writeDetails(writer);
        // The data part writes to the same writer after this event's fields, so its output follows
        // sensor_time.
        dataPart.writeDetails(writer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        StepCounterSensorEventData that = (StepCounterSensorEventData) o;

        // Float.compare counts NaN as equal to NaN and tells -0.0f from +0.0f, which == does not.
        if (Float.compare(that.steps, steps) != 0) {
            return false;
        }
        if (accuracy != that.accuracy) {
            return false;
        }
        if (sensorTime != that.sensorTime) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // -0.0f == +0.0f is true in Java, so both zeros hash to 0 even though equals tells them
        // apart. That is allowed, since equal objects still share a hash.
        result = 31 * result + (steps != +0.0f ? Float.floatToIntBits(steps) : 0);
        result = 31 * result + accuracy;
        // Folds the 64-bit time into 32 bits by XORing its halves. For 4294967301 (2^32 + 5), the
        // high half 1 and the low half 5 give 4.
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "StepCounterSensorEventData{" +
                "steps=" + steps +
                ", accuracy=" + accuracy +
                ", sensorTime=" + sensorTime +
                "} " + super.toString();
    }
}
