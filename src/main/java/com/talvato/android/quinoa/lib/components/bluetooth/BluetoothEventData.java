/*
 * Records one set of Bluetooth devices under a single date. writeDetails emits a devices array
 * with one JSON object per BluetoothDeviceEventDetail, opening and closing each object around the
 * detail's own fields. The visitor overload appends the visit part afterwards. Equality and
 * hashing combine the base event with the device set.
 */
package com.talvato.android.quinoa.lib.components.bluetooth;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

public class BluetoothEventData extends BaseEventData {
    private static final Tracer TRACER = new Tracer(BluetoothEventData.class.getSimpleName());

    /**
     * Held as a Set, so devices that are equal by BluetoothDeviceEventDetail.equals appear once.
     * The set passed in is stored as given, not copied.
     */
    private Set<BluetoothDeviceEventDetail> bluetoothDevices;

    public BluetoothEventData(Date startDate,
            Set<BluetoothDeviceEventDetail> bluetoothDevices) {
        super(startDate, startDate, EventTypes.BLUETOOTH);
        this.bluetoothDevices = bluetoothDevices;
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            // An empty set still writes the key with an empty array. Devices are written in the
            // set's own iteration order.
            writer.name("devices");
            writer.beginArray();
            for (BluetoothDeviceEventDetail bluetoothDevice : bluetoothDevices) {
                writer.beginObject();
                bluetoothDevice.writeDetails(writer);
                writer.endObject();
            }
            writer.endArray();
        } catch (IOException e) {
            // A failure partway through is traced and swallowed, which can leave the array
            // unclosed.
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer,
            EventVisitDataPart visitDataPart) {
        writeDetails(writer);
        visitDataPart.writeDetails(writer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // BluetoothEventData.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BluetoothEventData that = (BluetoothEventData) o;

        // Two null device sets count as equal.
        return bluetoothDevices != null ? bluetoothDevices.equals(that.bluetoothDevices)
                : that.bluetoothDevices == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (bluetoothDevices != null ? bluetoothDevices.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BluetoothEventData{" +
                "bluetoothDevices=" + bluetoothDevices +
                "} " + super.toString();
    }

    Set<BluetoothDeviceEventDetail> getBluetoothDevices() {
        return bluetoothDevices;
    }
}
