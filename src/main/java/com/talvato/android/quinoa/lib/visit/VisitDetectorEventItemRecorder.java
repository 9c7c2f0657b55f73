/*
 * Forwards each event and each rollover request unchanged to the EventItemRecorderAutoClosable it
 * was constructed with, adding no state or checks of its own.
 */
package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.ISourceEventData;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.events.EventItemRecorderAutoClosable;

/**
 * Records the visit detector's and the SDK's own events into their file.
 */
public class VisitDetectorEventItemRecorder {

    private final EventItemRecorderAutoClosable eventItemRecorder;

    public VisitDetectorEventItemRecorder(EventItemRecorderAutoClosable eventItemRecorder) {
        this.eventItemRecorder = eventItemRecorder;
    }

    public void onEventOccured(ISourceEventData source, BaseEventData eventData) {
        eventItemRecorder.onEventOccured(source, eventData);
    }

    /**
     * The force flag is passed straight through; the wrapped recorder decides what it means.
     */
    public void rolloverFile(boolean force) {
        eventItemRecorder.rolloverFile(force);
    }
}
