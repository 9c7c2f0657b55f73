/*
 * Holds the time span and type that every event shares, and returns itself as its own event data,
 * so an event can be passed wherever a holder of event data is expected. Subclasses supply the
 * JSON body through two writeDetails overloads: one alone, and one that also takes an
 * EventVisitDataPart. Equality and hashing cover only the two dates and the type, and each
 * tolerates nulls. A subclass that adds fields must fold them in itself, as the barometer event
 * does by calling super first.
 */
package com.talvato.android.quinoa.lib.components;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.events.IHaveEventData;
import com.talvato.android.quinoa.lib.events.IWriteEventDetails;

import java.util.Date;

/**
 * An event written as JSON: its time span, its type and the details each subclass writes.
 */
public abstract class BaseEventData implements IHaveEventData, IWriteEventDetails {

    private final Date startDate;
    private final Date endDate;
    private final EventTypes eventType;

    protected BaseEventData(Date startDate, Date endDate, EventTypes eventType) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.eventType = eventType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public EventTypes getEventType() {
        return eventType;
    }

    /**
     * Returning this means an event needs no wrapper object to stand where an IHaveEventData is
     * required.
     */
    @Override
    public BaseEventData getEventData() {
        return this;
    }

    @Override
    public abstract void writeDetails(JsonWriter writer);

    public abstract void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this uses instanceof rather than getClass, an object of any subclass passes this
        // check, so a subclass that adds fields has to compare its class itself.
        if (!(o instanceof BaseEventData)) return false;
        BaseEventData that = (BaseEventData) o;
        // Two null start dates count as equal, while a null on only one side makes the events
        // unequal; the end date is compared the same way.
        return (startDate != null ? startDate.equals(that.startDate) : that.startDate == null)
                && (endDate != null ? endDate.equals(that.endDate) : that.endDate == null)
                && eventType == that.eventType;
    }

    @Override
    public int hashCode() {
        // A null field adds 0, which matches equals treating two nulls as equal.
        int result = startDate != null ? startDate.hashCode() : 0;
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        result = 31 * result + (eventType != null ? eventType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BaseEventData{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                ", eventType=" + eventType +
                '}';
    }
}
