/*
 * Base for sensor readings that are recorded as CSV rows instead of JSON. Each subclass writes its
 * own cells through writeDetails. This class keeps the reading time and the event type, which
 * EventItemRecorder uses to pick the CSV file.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

/**
 * A sensor reading written as one CSV row instead of a JSON event.
 */
public abstract class BaseHighFrequencySensorEventData {

    private final EventTypes eventType;
    private final long eventTime;

    protected BaseHighFrequencySensorEventData(EventTypes eventType, long eventTime) {
        this.eventType = eventType;
        this.eventTime = eventTime;
    }

    public EventTypes getEventType() {
        return eventType;
    }

    /**
     * Wall-clock milliseconds of the reading.
     */
    public long getEventTime() {
        return eventTime;
    }

    /**
     * Receives a visit part that carries a fresh correlation id for each row and no parent id.
     */
    public abstract void writeDetails(CsvWriter writer, EventVisitDataPart eventVisitDataPart);

    @Override
    public String toString() {
        return "BaseHighFrequencySensorEventData{" +
                "eventType=" + eventType +
                ", eventTime=" + eventTime +
                '}';
    }
}
