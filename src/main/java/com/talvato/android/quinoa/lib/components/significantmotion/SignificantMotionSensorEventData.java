/*
 * Carries one significant motion trigger and writes it as JSON. It holds the sensor time in
 * milliseconds and a Date that serves as both the start and the end of the event. The two-argument
 * writeDetails first writes the sensor_time field and then lets the visit part add its own fields
 * to the same writer. Equality and hashing extend the base class's by adding sensorTime.
 */
package com.talvato.android.quinoa.lib.components.significantmotion;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * Motion Sensor data for writing to json stream
 */
public class SignificantMotionSensorEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer(SignificantMotionSensorEventData.class.getSimpleName());

    private final long sensorTime;

    /**
     * Constructs motion sensor object
     * @param sensorTime            device time, which motion event was observed
     * @param initialQueryTime      date used as both start and end date of the event
     */
    public SignificantMotionSensorEventData(long sensorTime, Date initialQueryTime) {
        super(initialQueryTime, initialQueryTime, EventTypes.SIGNIFICANT_MOTION);
        this.sensorTime = sensorTime;
    }

    @Override
    public void writeDetails(JsonWriter eventDetailsApiWriter) {
        try {
            // The writer must already be inside an open JSON object. Any exception here is traced
            // and swallowed, so the method returns normally and the field is missing from the
            // output.
            eventDetailsApiWriter.name("sensor_time").value(sensorTime);
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter eventDetailsApiWriter, EventVisitDataPart eventVisitDataPart) {
        writeDetails(eventDetailsApiWriter);
        // The order matters: sensor_time always comes before the visit part's fields in the same
        // object.
        eventVisitDataPart.writeDetails(eventDetailsApiWriter);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        SignificantMotionSensorEventData that = (SignificantMotionSensorEventData) o;
        return sensorTime == that.sensorTime;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the long into an int by XOR-ing its high and low 32 bits. For example, sensorTime
        // 4294967301 (2^32 + 5) XOR 1 gives 2^32 + 4, which casts to 4.
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "SignificantMotionSensorEventData{" +
                "sensorTime=" + sensorTime +
                "} " + super.toString();
    }

    long getSensorTime() {
        return sensorTime;
    }
}
