/*
 * Describes one Bluetooth device as a value object with six fields: name, address, bond state,
 * device class, major device class and a nullable type. equals and hashCode cover all six, so a
 * Set of these, as BluetoothEventData holds, keeps one entry per distinct combination.
 * writeDetails writes only the fields and leaves the enclosing JSON object to the caller.
 */
package com.talvato.android.quinoa.lib.components.bluetooth;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.events.IWriteEventDetails;

import java.io.IOException;

public class BluetoothDeviceEventDetail implements IWriteEventDetails {
    private static final Tracer TRACER = new Tracer(BluetoothDeviceEventDetail.class.getSimpleName());

    private String name;
    private String address;
    private int bondState;
    private int deviceClass;
    private int majorDeviceClass;
    /**
     * Boxed so that an unknown type can be null. equals and hashCode treat a null type as a value
     * of its own.
     */
    private Integer type;

    public BluetoothDeviceEventDetail(String name, String address, int bondState, int deviceClass, int majorDeviceClass, Integer type) {
        this.name = name;
        this.address = address;
        this.bondState = bondState;
        this.deviceClass = deviceClass;
        this.majorDeviceClass = majorDeviceClass;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BluetoothDeviceEventDetail that = (BluetoothDeviceEventDetail) o;

        if (bondState != that.bondState) return false;
        if (deviceClass != that.deviceClass) return false;
        if (majorDeviceClass != that.majorDeviceClass) return false;
        // A null name or address counts as equal only to another null.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (address != null ? !address.equals(that.address) : that.address != null) return false;
        return type != null ? type.equals(that.type) : that.type == null;
    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares, using the 31 multiplier, so equal details
        // always hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + bondState;
        result = 31 * result + deviceClass;
        result = 31 * result + majorDeviceClass;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BluetoothDeviceEventDetail{" +
                "name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", bondState=" + bondState +
                ", deviceClass=" + deviceClass +
                ", majorDeviceClass=" + majorDeviceClass +
                ", type=" + type +
                '}';
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            // Writes name/value pairs into an object the caller must already have opened, as
            // BluetoothEventData does with beginObject and endObject. The keys are snake_case. A
            // null name, address or type goes to the JsonWriter value overload matching its
            // declared type.
            writer.name("name").value(name)
                    .name("address").value(address)
                    .name("bond_state").value(bondState)
                    .name("device_class").value(deviceClass)
                    .name("major_device_class").value(majorDeviceClass)
                    .name("type").value(type);
        } catch (IOException e) {
            // An IOException is traced and not rethrown, so later pairs may be missing from the
            // output.
            TRACER.traceError(e);
        }
    }
}
