/*
 * Records each event synchronously: EventItemWriterJson turns it into a JSON line or a CSV row,
 * and EventItemFile appends that to the right file. Failures are logged as warnings and never
 * thrown, so a bad event or a failed write doesn't reach the producer that fired it.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.ISourceEventData;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.IRecordEventData;

/**
 * Writes each event it is given into its event file, under its source's app context (or its own).
 */
public class EventItemRecorder implements IRecordEventData {

    private static final Tracer TRACER = new Tracer("EventItemRecorder");

    private final EventItemFile eventItemFile;
    private final EventItemWriterJson eventItemWriter;
    private final AppContext appContext;

    public EventItemRecorder(EventItemFile eventItemFile, EventItemWriterJson eventItemWriter, AppContext appContext) {
        this.eventItemFile = eventItemFile;
        this.eventItemWriter = eventItemWriter;
        this.appContext = appContext;
    }

    @Override
    public void onEventOccured(ISourceEventData source, BaseEventData eventData) {
        try {
            // The source's own app context wins; the recorder's context is the fallback when there
            // is no source or the source returns none.
            AppContext sourceAppContext = source != null ? source.getAppContext() : null;
            eventItemFile.appendJson(eventItemWriter.write(source, sourceAppContext != null ? sourceAppContext : appContext, eventData));
        } catch (Exception e) {
            TRACER.traceWarning("Failed to record " + eventData, e);
        }
    }

    @Override
    public void onEventOccurred(ISourceEventData source, BaseHighFrequencySensorEventData eventData) {
        try {
            // High-frequency readings skip the app context and go to the CSV file named after
            // their event type.
            eventItemFile.appendCsv(eventData.getEventType(), eventItemWriter.writeCsv(eventData));
        } catch (Exception e) {
            TRACER.traceWarning("Failed to record " + eventData, e);
        }
    }

    public void rolloverFile(boolean force) {
        eventItemFile.rollover(force);
    }
}
