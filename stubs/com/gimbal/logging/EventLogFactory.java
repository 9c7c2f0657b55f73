// Stand-in for the Gimbal SDK event log factory: makes an EventLog that hands on to android.util.Log.
package com.gimbal.logging;

public final class EventLogFactory {
    private EventLogFactory() {
    }

    public static EventLog getEventLog(String name) {
        return new EventLog(name);
    }
}
