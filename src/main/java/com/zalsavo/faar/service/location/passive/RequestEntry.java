package com.zalsavo.faar.service.location.passive;

/**
 * One location request held by the PassiveRegistry; timestamp is when it was made (epoch ms).
 */
public class RequestEntry {
    public final long timestamp;

    public RequestEntry(long timestamp) {
        this.timestamp = timestamp;
    }
}
