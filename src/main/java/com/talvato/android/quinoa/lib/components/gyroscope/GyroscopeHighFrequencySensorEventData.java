/*
 * Holds one gyroscope reading: the constructor copies the first three values of a wrapped sensor
 * event, and writeDetails emits them as CSV columns followed by the event time and the correlation
 * ids of the visit part. Equality and hashing use only the three axis values, so two readings with
 * the same axes but different times are equal.
 */
package com.talvato.android.quinoa.lib.components.gyroscope;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.BaseHighFrequencySensorEventData;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

public class GyroscopeHighFrequencySensorEventData extends BaseHighFrequencySensorEventData {

    private final float xAxis;
    private final float yAxis;
    private final float zAxis;

    /**
     * The wrapped values array must have at least three elements (x, y, z in that order);
     * previousEventTime is handed to the base class unchanged, together with the GYROSCOPE type.
     */
    public GyroscopeHighFrequencySensorEventData(SensorEventWrapper sensorEvent, long previousEventTime) {
        super(EventTypes.GYROSCOPE, previousEventTime);
        float[] values = sensorEvent.getValues();
        xAxis = values[0];
        yAxis = values[1];
        zAxis = values[2];
    }

    @Override
    public void writeDetails(CsvWriter writer, EventVisitDataPart part) {
        // Column order is fixed: x, y, z, event time, correlation id, parent correlation id;
        // anything reading these rows relies on that order.
        writer.write(xAxis);
        writer.write(yAxis);
        writer.write(zAxis);

        writer.write(getEventTime());
        writer.write(part.getCorrelationId());
        writer.write(part.getParentCorrelationId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GyroscopeHighFrequencySensorEventData that = (GyroscopeHighFrequencySensorEventData) o;

        // Float.compare, unlike ==, treats NaN as equal to NaN and treats -0.0f and +0.0f as
        // different, so a reading is always equal to itself even when an axis is NaN.
        if (Float.compare(that.xAxis, xAxis) != 0) return false;
        if (Float.compare(that.yAxis, yAxis) != 0) return false;
        return Float.compare(that.zAxis, zAxis) == 0;
    }

    @Override
    public int hashCode() {
        // Both +0.0f and -0.0f compare equal to +0.0f, so either zero contributes 0; NaN fails the
        // comparison and contributes its canonical bits. Each axis is folded in with the usual
        // multiply-by-31 pattern.
        int result = xAxis != +0.0f ? Float.floatToIntBits(xAxis) : 0;
        result = 31 * result + (yAxis != +0.0f ? Float.floatToIntBits(yAxis) : 0);
        result = 31 * result + (zAxis != +0.0f ? Float.floatToIntBits(zAxis) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GyroscopeEventItem{" +
                "xAxis=" + xAxis +
                ", yAxis=" + yAxis +
                ", zAxis=" + zAxis +
                "} " + super.toString();
    }
}
