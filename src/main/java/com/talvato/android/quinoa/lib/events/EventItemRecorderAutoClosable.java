package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.ISourceEventData;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.IRecordEventData;

import java.io.Closeable;

/**
 * A recorder used for one event at a time: each write opens and closes its file, so there is
 * nothing to keep open between events.
 */
public class EventItemRecorderAutoClosable implements IRecordEventData, Closeable {

    private final EventItemRecorder eventItemRecorder;

    public EventItemRecorderAutoClosable(EventItemRecorder eventItemRecorder) {
        this.eventItemRecorder = eventItemRecorder;
    }

    @Override
    public void onEventOccured(ISourceEventData source, BaseEventData eventData) {
        eventItemRecorder.onEventOccured(source, eventData);
    }

    @Override
    public void onEventOccurred(ISourceEventData source, BaseHighFrequencySensorEventData eventData) {
        eventItemRecorder.onEventOccurred(source, eventData);
    }

    public void rolloverFile(boolean force) {
        eventItemRecorder.rolloverFile(force);
    }

    @Override
    public void close() {
    }
}
