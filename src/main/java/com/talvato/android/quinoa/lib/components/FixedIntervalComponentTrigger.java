/*
 * Wraps a triggerable producer. Starting it also posts a runnable to the main thread's looper,
 * which triggers the producer at once and then reschedules itself every intervalMs. Callbacks,
 * status, type, app context and name all pass straight through to the wrapped producer. Start and
 * stop do nothing when already in the requested state. Both are synchronized on this object, the
 * same lock the runnable takes, so a stop from another thread waits for a trigger in progress to
 * finish.
 */
package com.talvato.android.quinoa.lib.components;

import android.os.Handler;
import android.os.Looper;

import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Runs a triggerable component as a producer: while started it triggers the component once at
 * start and then once every interval.
 */
public class FixedIntervalComponentTrigger implements IControlComponentSourceEventProducers {

    private final QuinoaContext quinoaContext;
    private final IControlTriggerableComponentSourceEventProducers source;
    private final long intervalMs;
    /**
     * The handler is bound to the main looper, so every trigger runs on the main thread, whichever
     * thread called start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This flag is written only while holding this object's lock.
     */
    private boolean isStarted;

    private final Runnable triggerRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (FixedIntervalComponentTrigger.this) {
                // A run that was already waiting for the lock when stop ran sees the cleared flag
                // here and returns without triggering.
                if (!isStarted) {
                    return;
                }
                source.trigger(quinoaContext);
                // The lock is reentrant, so a stop reached from inside trigger on this same thread
                // has already cleared the flag; checking again keeps a stopped trigger from being
                // rescheduled.
                if (isStarted) {
                    handler.postDelayed(this, intervalMs);
                }
            }
        }
    };

    public FixedIntervalComponentTrigger(QuinoaContext quinoaContext,
                                         IControlTriggerableComponentSourceEventProducers source,
                                         long intervalMs) {
        this.quinoaContext = quinoaContext;
        this.source = source;
        this.intervalMs = intervalMs;
    }

    @Override
    public void addCallback(IRecordEventData eventCallback) {
        source.addCallback(eventCallback);
    }

    @Override
    public void removeCallback(IRecordEventData eventCallback) {
        source.removeCallback(eventCallback);
    }

    @Override
    public synchronized void start(QuinoaContext quinoaContext) {
        if (!isStarted) {
            isStarted = true;
            source.start(quinoaContext);
            // post rather than postDelayed makes the first trigger come as soon as the main looper
            // runs it. For example, with intervalMs 60000 the triggers fall at about 0, 60 and 120
            // seconds.
            handler.post(triggerRunnable);
        }
    }

    @Override
    public synchronized void stop(QuinoaContext quinoaContext) {
        if (isStarted) {
            isStarted = false;
            // Pending runs are removed before the producer stops, so no queued trigger reaches a
            // stopped producer.
            handler.removeCallbacks(triggerRunnable);
            source.stop(quinoaContext);
        }
    }

    @Override
    public EventComponentStatuses getStatus() {
        // This reports the wrapped producer's own status, not isStarted.
        return source.getStatus();
    }

    @Override
    public SensorComponentTypes getType() {
        return source.getType();
    }

    @Override
    public AppContext getAppContext() {
        return source.getAppContext();
    }

    @Override
    public String getName() {
        return source.getName();
    }

    @Override
    public String toString() {
        return "FixedIntervalComponentTrigger{" +
                "source=" + source +
                ", intervalMs=" + intervalMs +
                ", isStarted=" + isStarted +
                '}';
    }
}
