// Stand-in for the Gimbal SDK event log: a named log the code creates; nothing writes to it.
package com.gimbal.logging;

public class EventLog {
    private final String name;

    EventLog(String name) {
        this.name = name;
    }
}
