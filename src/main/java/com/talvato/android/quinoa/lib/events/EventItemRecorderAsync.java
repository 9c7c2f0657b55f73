/*
 * Wraps an EventItemRecorder so callers only queue a task. Both event kinds go to the same
 * single-thread executor, so events are written one at a time in the order they were submitted,
 * whichever kind they are.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.ISourceEventData;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.IRecordEventData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Hands events to a recorder on one background thread, in the order they come, so producers never
 * wait for the file.
 */
public class EventItemRecorderAsync implements IRecordEventData {

    private final EventItemRecorder eventItemRecorder;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "EventItemRecorderAsync");
            // A daemon thread doesn't keep the JVM alive just to drain the queue; tasks still
            // pending when the process exits are not written.
            thread.setDaemon(true);
            return thread;
        }
    });

    public EventItemRecorderAsync(EventItemRecorder eventItemRecorder) {
        this.eventItemRecorder = eventItemRecorder;
    }

    @Override
    public void onEventOccured(final ISourceEventData source, final BaseEventData eventData) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the wrapped recorder catches its own failures, so one
                // bad event doesn't stop later ones.
                eventItemRecorder.onEventOccured(source, eventData);
            }
        });
    }

    @Override
    public void onEventOccurred(final ISourceEventData source, final BaseHighFrequencySensorEventData eventData) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                eventItemRecorder.onEventOccurred(source, eventData);
            }
        });
    }
}
