/*
 * An event whose details are a text map copied at construction. The event starts and ends at the
 * given date. Its details are written as flat string fields of the JSON data object, followed by
 * the visit part's correlation fields.
 */
package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An event of any type whose details are plain key/value texts.
 */
public class GenericEventData extends BaseEventData {

    private final Map<String, String> data;

    public GenericEventData(Date date, EventTypes eventType, Map<String, String> data) {
        super(date, date, eventType);
        // A null map gives an empty one; because the map is copied, later changes to the caller's
        // map don't alter the event.
        this.data = data != null ? new HashMap<String, String>(data) : new HashMap<String, String>();
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            // HashMap iteration order isn't fixed, so the order of fields in the written JSON can
            // differ between equal events.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                writer.name(entry.getKey()).value(entry.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart) {
        writeDetails(writer);
        eventVisitDataPart.writeDetails(writer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality needs the base class fields to match as well as the map.
        if (!super.equals(o)) return false;
        return data.equals(((GenericEventData) o).data);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + data.hashCode();
    }

    @Override
    public String toString() {
        return "GenericEventData{data=" + data + "} " + super.toString();
    }
}
