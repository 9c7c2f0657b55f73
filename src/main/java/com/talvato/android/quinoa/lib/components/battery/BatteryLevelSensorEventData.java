/*
 * Holds one battery level reading and writes it into the event JSON. It also extends the base
 * class's equality, hash and text forms with that level.
 */
package com.talvato.android.quinoa.lib.components.battery;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * The battery level read on demand, in percent (-1 when unknown), written under battery_level.
 */
public class BatteryLevelSensorEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer("BatteryLevelSensorEventData");

    private final float batteryLevel;

    public BatteryLevelSensorEventData(Date createdDate, float batteryLevel) {
        // The same date serves as both dates passed to the base event, because an on-demand
        // reading has no span.
        super(createdDate, createdDate, EventTypes.BATTERY_LEVEL);
        this.batteryLevel = batteryLevel;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            // Any writer failure is traced and swallowed, so the event may be written without its
            // level rather than throwing.
            writer.name("battery_level").value(batteryLevel);
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart visitDataPart) {
        // The level is written first and the visit part after it, both into the same open JSON
        // object.
        writeDetails(writer);
        visitDataPart.writeDetails(writer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        BatteryLevelSensorEventData that = (BatteryLevelSensorEventData) o;
        // Float.compare makes two NaN levels equal and keeps 0.0 and -0.0 apart, unlike ==.
        return Float.compare(that.batteryLevel, batteryLevel) == 0;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A +0.0f level adds 0 to the hash; any other level adds its raw float bits, for example
        // 1.0f adds 0x3F800000.
        result = 31 * result + (batteryLevel != +0.0f ? Float.floatToIntBits(batteryLevel) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BatteryLevelSensorEventData{" +
                "batteryLevel=" + batteryLevel +
                "} " + super.toString();
    }
}
