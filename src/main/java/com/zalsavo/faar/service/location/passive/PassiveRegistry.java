/*
 * Holds shared state for passive location requests: request entries by key, fix listeners, a time
 * source and the last update time. Listeners are kept in a copy-on-write list, so an iteration
 * sees a snapshot while listeners are being added. An inner comparator sorts request entries
 * newest first.
 */
package com.zalsavo.faar.service.location.passive;

import com.gimbal.android.util.TimeSource;
import com.gimbal.logging.EventLog;
import com.gimbal.logging.EventLogFactory;
import com.gimbal.logging.Logger;
import com.gimbal.logging.LoggerFactory;
import com.zalsavo.faar.service.location.FixListener;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PassiveRegistry {
    private static final Logger logger = LoggerFactory.getLogger(PassiveRegistry.class.getName());
    public static final EventLog eventLog = EventLogFactory.getEventLog(PassiveRegistry.class.getName());
    public final Map<String, RequestEntry> entriesByKey;
    public final List<FixListener> listeners;
    public long lastUpdateTime;
    public final TimeSource timeSource;

    public PassiveRegistry(TimeSource timeSource) {
        this.timeSource = timeSource;
        this.entriesByKey = new HashMap<String, RequestEntry>();
        this.listeners = new CopyOnWriteArrayList<FixListener>();
    }

    public static int cappedSize(List<RequestEntry> entries) {
        // Limits a list's size to 10: a list of 3 gives 3, and a list of 25 gives 10.
        return entries.size() < 10 ? entries.size() : 10;
    }

    public final void addListener(FixListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    /**
     * Orders request entries by timestamp, newest first.
     */
    public final class DescendingComparator implements Comparator {
        private DescendingComparator() {
        }

        /**
         * The byte argument is ignored; this constructor only calls the private no-argument one.
         */
        public DescendingComparator(byte marker) {
            this();
        }

        @Override
        public final int compare(Object a, Object b) {
            RequestEntry entryA = (RequestEntry) a;
            RequestEntry requestEntry2 = (RequestEntry) b;
            // The larger timestamp sorts first: entries at 300 and 100 give -1, so 300 comes
            // first, and equal timestamps give 0.
            return (entryA.timestamp == requestEntry2.timestamp) ? 0 : ((entryA.timestamp < requestEntry2.timestamp) ? 1 : -1);
        }
    }
}
