/*
 * Holds one linear-acceleration sample as three floats taken from the wrapped sensor values. The
 * sample is tagged with EventTypes.LINEAR_ACCELERATION and a caller-supplied timestamp. It writes
 * one CSV segment in this order: x, y, z, event time, correlation id, parent correlation id.
 * Equality and hashing use only the three axes, so samples with the same readings but different
 * timestamps compare equal.
 */
package com.talvato.android.quinoa.lib.components.linearacceleration;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.BaseHighFrequencySensorEventData;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

public class LinearAccelerationHighFrequencySensorEventData extends BaseHighFrequencySensorEventData
{
    private final float xAxis;
    private final float yAxis;
    private final float zAxis;

    public LinearAccelerationHighFrequencySensorEventData(SensorEventWrapper sensorEventWrapper, long timestamp)
    {
        super(EventTypes.LINEAR_ACCELERATION, timestamp);

        // The values array needs at least three elements, read as indexes 0, 1 and 2. A shorter
        // array throws ArrayIndexOutOfBoundsException.
        final float[] values = sensorEventWrapper.getValues();
        xAxis = values[0];
        yAxis = values[1];
        zAxis = values[2];
    }

    @Override
    public void writeDetails(CsvWriter csvWriter, EventVisitDataPart eventVisitDataPart)
    {
        // The column order is fixed here, so any reader of the CSV must expect the same sequence.
        csvWriter.write(xAxis);
        csvWriter.write(yAxis);
        csvWriter.write(zAxis);
        csvWriter.write(getEventTime());
        csvWriter.write(eventVisitDataPart.getCorrelationId());
        csvWriter.write(eventVisitDataPart.getParentCorrelationId());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        LinearAccelerationHighFrequencySensorEventData that = (LinearAccelerationHighFrequencySensorEventData) o;

        // Float.compare treats NaN as equal to NaN and tells 0.0f apart from -0.0f, unlike ==.
        return !(Float.compare(that.xAxis, xAxis) != 0 ||
                Float.compare(that.yAxis, yAxis) != 0 ||
                Float.compare(that.zAxis, zAxis) != 0);
    }

    @Override
    public int hashCode()
    {
        // -0.0f != +0.0f is false, so both zeros hash to 0. Objects that are equal under
        // Float.compare therefore still get equal hashes.
        int result = xAxis != +0.0f ? Float.floatToIntBits(xAxis) : 0;
        result = 31 * result + (yAxis != +0.0f ? Float.floatToIntBits(yAxis) : 0);
        result = 31 * result + (zAxis != +0.0f ? Float.floatToIntBits(zAxis) : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "LinearAccelerationEventItem{" +
                "xAxis=" + xAxis +
                ", yAxis=" + yAxis +
                ", zAxis=" + zAxis +
                "} " + super.toString();
    }
}
