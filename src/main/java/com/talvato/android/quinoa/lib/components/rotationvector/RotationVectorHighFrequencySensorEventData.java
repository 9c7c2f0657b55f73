/*
 * Holds one rotation vector reading: the first three sensor values and a timestamp, written out as
 * part of a CSV row. The values are copied into fields when the object is built, so it does not
 * keep the wrapper. Equality and hashing look only at the three axis values, not at the timestamp.
 */
package com.talvato.android.quinoa.lib.components.rotationvector;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.BaseHighFrequencySensorEventData;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

/**
 * Event data for rotation vector events
 */
public class RotationVectorHighFrequencySensorEventData extends BaseHighFrequencySensorEventData {

    private final float xAxis;
    private final float yAxis;
    private final float zAxis;

    /**
     * Constructs rotation vector event data for provided timestamps and sensor event values
     * @param sensorEvent       sensor event created by sensor manager
     * @param timestamp         timestamp of when the sensor event was recorded
     */
    public RotationVectorHighFrequencySensorEventData(SensorEventWrapper sensorEvent, long timestamp) {
        super(EventTypes.ROTATION_VECTOR, timestamp);
        // The event must carry at least three values or indexing throws
        // ArrayIndexOutOfBoundsException; only indices 0 to 2 are kept and any later elements are
        // dropped.
        float[] sensorValues = sensorEvent.getValues();
        this.xAxis = sensorValues[0];
        this.yAxis = sensorValues[1];
        this.zAxis = sensorValues[2];
    }

    @Override
    public void writeDetails(CsvWriter csvWriter, EventVisitDataPart eventVisitDataPart) {
        // Column order is x, y, z, event time, correlation id, parent correlation id, and readers
        // of the CSV rely on that order.
        csvWriter.write(xAxis);
        csvWriter.write(yAxis);
        csvWriter.write(zAxis);
        csvWriter.write(getEventTime());
        csvWriter.write(eventVisitDataPart.getCorrelationId());
        csvWriter.write(eventVisitDataPart.getParentCorrelationId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RotationVectorHighFrequencySensorEventData that = (RotationVectorHighFrequencySensorEventData) o;
        // Float.compare is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f,
        // which keeps equals reflexive for every value.
        return Float.compare(that.xAxis, xAxis) == 0
                && Float.compare(that.yAxis, yAxis) == 0
                && Float.compare(that.zAxis, zAxis) == 0;
    }

    @Override
    public int hashCode() {
        // Both +0.0f and -0.0f compare equal to +0.0f here, so both hash to 0. Equals tells them
        // apart, which is allowed: it only breaks the contract if equal objects hash differently.
        int result = (xAxis != +0.0f ? Float.floatToIntBits(xAxis) : 0);
        result = 31 * result + (yAxis != +0.0f ? Float.floatToIntBits(yAxis) : 0);
        result = 31 * result + (zAxis != +0.0f ? Float.floatToIntBits(zAxis) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RotationVectorEventItem{" +
                "xAxis=" + xAxis +
                ", yAxis=" + yAxis +
                ", zAxis=" + zAxis +
                "} " + super.toString();
    }
}
