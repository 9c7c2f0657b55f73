/*
 * Holds one battery event: which BatteryEventType occurred and the battery level at that moment,
 * stamped with a single date. In JSON it adds battery_event, taken from the type's event name, and
 * battery_level to whatever the base event writes. The visitor overload appends the visit part
 * after those two. Only the constructor sets the fields, and they are final.
 */
package com.talvato.android.quinoa.lib.components.battery;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.io.IOException;
import java.util.Date;

public class BatterySensorEventData extends BaseEventData {

    private static final Tracer TRACER = new Tracer("BatterySensorEventData");

    private final BatteryEventType batteryEventType;
    private final float batteryLevel;

    public BatterySensorEventData(Date createdDate, BatteryEventType batteryEventType, float batteryLevel) {
        // The same date is passed as both base dates, so the event starts and ends at the same
        // instant.
        super(createdDate, createdDate, EventTypes.BATTERY_EVENT);
        this.batteryEventType = batteryEventType;
        this.batteryLevel = batteryLevel;
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        // A write failure is traced and swallowed, so the caller may be left with a partially
        // written object.
        try {
            writer.name("battery_event").value(batteryEventType.getEventName());
            writer.name("battery_level").value(batteryLevel);
        } catch (IOException e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart visitDataPart) {
        writeDetails(writer);
        visitDataPart.writeDetails(writer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Because this is an instanceof test rather than a class check, a subclass instance can
        // pass this step, and the base comparison then decides.
        if (!(o instanceof BatterySensorEventData)) {
            return false;
        }

        if (!super.equals(o)) return false;

        BatterySensorEventData that = (BatterySensorEventData) o;

        // Equality rests on the base data, the event type and the level.
        return batteryEventType == that.batteryEventType
                && Float.compare(batteryLevel, that.batteryLevel) == 0;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (batteryEventType != null ? batteryEventType.hashCode() : 0);
        // Float.hashCode agrees with the Float.compare test in equals. Two NaN levels are equal
        // and hash alike, while 0.0 and -0.0 differ in both.
        result = 31 * result + new Float(batteryLevel).hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BatterySensorEventData{" +
                "batteryEventType=" + batteryEventType + "" +
                "batteryLevel=" + batteryLevel + "" +
                "} " + super.toString();
    }

    /**
     * Package-private, so only code in the battery package reads the event type back.
     */
    BatteryEventType getBatteryEventType() {
        return batteryEventType;
    }
}
