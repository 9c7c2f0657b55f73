/*
 * Holds one accelerometer sample's three axis values, copied from a sensor event wrapper and
 * tagged with the ACCELEROMETER type and a caller-supplied event time. Equality and hashing use
 * only the three axes. writeDetails writes the axes, the event time and the visit part's
 * correlation ids as CSV fields in a fixed order.
 */
package com.talvato.android.quinoa.lib.components.accelerometer;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.BaseHighFrequencySensorEventData;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

public class AccelerometerHighFrequencySensorEventData extends BaseHighFrequencySensorEventData {

    private final float xAxis;
    private final float yAxis;
    private final float zAxis;

    /**
     * The wrapper's values array must have at least three elements, mapped x, y, z from indexes 0
     * to 2. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public AccelerometerHighFrequencySensorEventData(SensorEventWrapper sensorEventWrapper, long eventTime) {
        super(EventTypes.ACCELEROMETER, eventTime);
        float[] values   = sensorEventWrapper.getValues();
        this.xAxis = values[0];
        this.yAxis = values[1];
        this.zAxis = values[2];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccelerometerHighFrequencySensorEventData that = (AccelerometerHighFrequencySensorEventData) o;

        // Only the axes are compared, so two samples taken at different times with the same
        // readings are equal. Float.compare treats -0.0f and +0.0f as different and NaN as equal
        // to NaN.
        return Float.compare(that.xAxis, xAxis) == 0
                && Float.compare(that.yAxis, yAxis) == 0
                && Float.compare(that.zAxis, zAxis) == 0;

    }

    @Override
    public int hashCode() {
        // Both -0.0f and +0.0f compare equal to +0.0f here, so both hash to 0. This stays
        // consistent with equals, because unequal objects may share a hash.
        int result = (xAxis != +0.0f ? Float.floatToIntBits(xAxis) : 0);
        result = 31 * result + (yAxis != +0.0f ? Float.floatToIntBits(yAxis) : 0);
        result = 31 * result + (zAxis != +0.0f ? Float.floatToIntBits(zAxis) : 0);

        return result;
    }

    @Override
    public String toString() {
        return "AccelerometerEventItem{" +
                "xAxis=" + xAxis +
                ", yAxis=" + yAxis +
                ", zAxis=" + zAxis +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(CsvWriter writer, EventVisitDataPart eventVisitDataPart) {
        // Column order is x, y, z, event time, correlation id, parent correlation id. Anything
        // reading these rows depends on that order.
        writer.write(xAxis);
        writer.write(yAxis);
        writer.write(zAxis);

        writer.write(getEventTime());
        writer.write(eventVisitDataPart.getCorrelationId());
        writer.write(eventVisitDataPart.getParentCorrelationId());
    }
}
