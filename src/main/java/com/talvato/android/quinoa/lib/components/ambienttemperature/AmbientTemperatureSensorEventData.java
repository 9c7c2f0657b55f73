/*
 * Holds one ambient temperature reading copied from a SensorEventWrapper and writes it as JSON
 * fields through Gson's JsonWriter. The same Date is passed to BaseEventData for both of its date
 * arguments. equals and hashCode extend the base class versions with the three reading fields.
 */
package com.talvato.android.quinoa.lib.components.ambienttemperature;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

public class AmbientTemperatureSensorEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer(AmbientTemperatureSensorEventData.class.getSimpleName());

    private final float airTemperatureInCelsius;
    private final int accuracy;
    private final long sensorTime;

    public AmbientTemperatureSensorEventData(SensorEventWrapper sensorEventWrapper, Date eventDate) {
        super(eventDate, eventDate, EventTypes.AMBIENT_TEMPERATURE);
        // Only the first element of the values array is kept, so the wrapper must supply at least
        // one value or this throws.
        this.airTemperatureInCelsius = sensorEventWrapper.getValues()[0];
        this.accuracy = sensorEventWrapper.getAccuracy();
        this.sensorTime = sensorEventWrapper.getSensorTimeInMillis();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            writer.name("air_temperature_c").value(airTemperatureInCelsius)
                    .name("accuracy").value(accuracy)
                    .name("sensor_time").value(sensorTime);
        } catch (Exception e) {
            // Write failures are traced and not rethrown, so the caller gets no signal that the
            // JSON may be incomplete.
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart) {
        try {
            writer.name("air_temperature_c").value(airTemperatureInCelsius)
                    .name("accuracy").value(accuracy);
            // The visit part writes into the same open object, so its fields land between accuracy
            // and sensor_time.
            eventVisitDataPart.writeDetails(writer);
            writer.name("sensor_time").value(sensorTime);
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) return false;

        AmbientTemperatureSensorEventData that = (AmbientTemperatureSensorEventData) o;

        if (Float.compare(that.airTemperatureInCelsius, airTemperatureInCelsius) != 0) return false;
        if (accuracy != that.accuracy) return false;
        return sensorTime == that.sensorTime;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // +0.0f maps to 0, and because -0.0f != +0.0f is false, -0.0f maps to 0 too. equals still
        // tells the two zeros apart via Float.compare, and equal objects keep equal hashes.
        result = 31 * result + (airTemperatureInCelsius != +0.0f ? Float.floatToIntBits(airTemperatureInCelsius) : 0);
        result = 31 * result + accuracy;
        // Folds the long into an int by XORing its high and low halves; for example, 4294967297
        // (high 1, low 1) hashes to 0.
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "AmbientTemperatureSensorEventData{" +
                "airTemperatureInCelsius=" + airTemperatureInCelsius +
                ", accuracy=" + accuracy +
                ", sensorTime=" + sensorTime +
                "} " + super.toString();
    }
}
