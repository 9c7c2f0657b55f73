/*
 * Immutable message describing one start or stop of activity updates, queued through
 * SenseGoogleApiClient and acted on by ActivityClientHandlerV2.
 */
package com.talvato.android.quinoa.lib.playservices.activity;

import android.app.PendingIntent;

class ActivityCallbackRequest {

    private final ClientConnectType connectType;
    private final PendingIntent pendingIntent;
    /**
     * Set to -1 by the type-only constructor; read only on the START path.
     */
    private final long interval;

    ActivityCallbackRequest(ClientConnectType connectType, PendingIntent pendingIntent) {
        this.connectType = connectType;
        this.pendingIntent = pendingIntent;
        this.interval = -1;
    }

    ActivityCallbackRequest(long interval, PendingIntent pendingIntent) {
        this.connectType = ClientConnectType.START;
        this.pendingIntent = pendingIntent;
        this.interval = interval;
    }

    public ClientConnectType getConnectType() {
        return connectType;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Equality and hashing ignore pendingIntent, so two STOP requests for different intents
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ActivityCallbackRequest)) {
            return false;
        }

        ActivityCallbackRequest that = (ActivityCallbackRequest)o;

        return interval == that.interval && connectType == that.connectType;
    }

    @Override
    public int hashCode() {
        int result = connectType.hashCode();
        // Folds the long into an int: 5000 gives 5000, while -1 gives 0 because its high and low
        // halves cancel; connectType must be non-null here.
        result = 31 * result + (int)(interval ^ (interval >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ActivityCallbackRequest{" +
                "connectType=" + connectType +
                ", pendingIntent=" + pendingIntent +
                ", interval=" + interval +
                '}';
    }
}
