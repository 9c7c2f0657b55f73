// Stand-in for the Gimbal SDK event log factory: makes the named EventLog.
package com.gimbal.logging;

public final class EventLogFactory {
    private EventLogFactory() {
    }

    public static EventLog getEventLog(String name) {
        return new EventLog(name);
    }
}
