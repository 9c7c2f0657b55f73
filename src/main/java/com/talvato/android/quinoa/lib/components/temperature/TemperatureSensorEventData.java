/*
 * Captures one air temperature reading, with its accuracy and sensor time, as an immutable event
 * and writes them to JSON under air_temperature_c, accuracy and sensor_time. The base event gets
 * the given date as both start and end time, so each instance marks a single instant. Equality and
 * hashing extend the base event's with the three readings.
 */
package com.talvato.android.quinoa.lib.components.temperature;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * TemperatureSensorEventData is responsible for storing data about an Air Temperature Sensor.Event.
 */
public class TemperatureSensorEventData extends BaseEventData {
    private static final Tracer TRACER = new Tracer(TemperatureSensorEventData.class.getSimpleName());
    private final float airTemperatureInCelsius;
    private final int accuracy;
    private final long sensorTime;

    public TemperatureSensorEventData(final SensorEventWrapper sensorEventWrapper, final Date eventStartTime) {
        super(eventStartTime, eventStartTime, EventTypes.TEMPERATURE);
        // Takes the first element of the wrapper's values, so an empty array throws
        // ArrayIndexOutOfBoundsException here.
        this.airTemperatureInCelsius = sensorEventWrapper.getValues()[0];
        this.accuracy = sensorEventWrapper.getAccuracy();
        this.sensorTime = sensorEventWrapper.getSensorTimeInMillis();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        // Writer exceptions, such as an IOException or a call made in the wrong JSON state, are
        // traced and swallowed. Names already written stay in the output, and the caller gets no
        // signal.
        try {
            writer
                    .name("air_temperature_c").value(airTemperatureInCelsius)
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

        TemperatureSensorEventData that = (TemperatureSensorEventData) o;

        // Float.compare counts NaN as equal to NaN and separates -0.0f from +0.0f, unlike ==.
        if (Float.compare(that.airTemperatureInCelsius, airTemperatureInCelsius) != 0) {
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
        // Both -0.0f and +0.0f fail the != test and hash to 0, while equals still tells them
        // apart. This is allowed, because equal objects still share a hash.
        result = 31 * result + (airTemperatureInCelsius != +0.0f ? Float.floatToIntBits(airTemperatureInCelsius) : 0);
        result = 31 * result + accuracy;
        // XORs the two 32-bit halves of the time. For 4294967301 (2^32 + 5), 1 XOR 5 gives 4.
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "TemperatureSensorEventData{" +
                "airTemperatureInCelsius=" + airTemperatureInCelsius +
                ", accuracy=" + accuracy +
                ", sensorTime=" + sensorTime +
                "} " + super.toString();
    }
}
