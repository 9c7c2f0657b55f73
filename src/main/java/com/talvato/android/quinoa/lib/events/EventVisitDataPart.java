package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The part of every event that ties it to the visit it was recorded in: its own correlation id and
 * the one of the event it belongs to.
 */
public class EventVisitDataPart implements IWriteEventDetails {

    private final String correlationId;
    private final String parentCorrelationId;

    public EventVisitDataPart(String correlationId, String parentCorrelationId) {
        this.correlationId = correlationId;
        this.parentCorrelationId = parentCorrelationId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getParentCorrelationId() {
        return parentCorrelationId;
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            writer.name("correlation_id").value(correlationId);
            writer.name("parent_correlation_id").value(parentCorrelationId);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return "EventVisitDataPart{" +
                "correlationId='" + correlationId + '\'' +
                ", parentCorrelationId='" + parentCorrelationId + '\'' +
                '}';
    }
}
