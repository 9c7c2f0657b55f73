/*
 * Wraps an ErrorEvent as an ERROR-type event part. It writes the event's fields and then any visit
 * data into the same JSON object. Equality adds the wrapped event to whatever the base class
 * compares.
 */
package com.talvato.android.quinoa.lib.errors;

import android.support.annotation.NonNull;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * Event data part for the ErrorEvent.
 */
public class ErrorEventData extends BaseEventData {
    private static final Tracer TRACER = new Tracer("ErrorEventData");
    private ErrorEvent errorEvent;

    public ErrorEventData(@NonNull Date created, @NonNull ErrorEvent errorEvent) {
        // The creation date fills both date arguments of the base constructor.
        super(created, created, EventTypes.ERROR);
        this.errorEvent = errorEvent;
    }

    @Override
    public void writeDetails(@NonNull JsonWriter jsonWriter) {
        try {
            errorEvent.writeDetails(jsonWriter);
        } catch (Exception ex) {
            TRACER.traceError(ex);
        }
    }

    @Override
    public void writeDetails(@NonNull JsonWriter jsonWriter, @NonNull EventVisitDataPart eventVisitDataPart) {
        // Error fields come first, then the visit part is written into the same open object.
        writeDetails(jsonWriter);
        eventVisitDataPart.writeDetails(jsonWriter);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance is never equal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ErrorEventData that = (ErrorEventData) o;

        return errorEvent != null ? errorEvent.equals(that.errorEvent) : that.errorEvent == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (errorEvent != null ? errorEvent.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ErrorEventData{" +
                "errorEvent=" + errorEvent +
                "} " + super.toString();
    }
}
