/*
 * Immutable value for one notification event. Equality and hash use all three fields, so two
 * events differ when any of id, action or time differ. That is what lets the events store keep
 * them in a set and remove one by value.
 */
package com.talvato.android.quinoa.lib.notifications;

/**
 * Something that happened to a survey notification (1 sent, 2 clicked, 3 cancelled, 4 refreshed,
 * 5 invalid, 6 surveys disabled, 7 notifications disabled), kept until uploaded.
 */
public class QuinoaNotificationEvent {

    private final String notificationId;
    private final int actionId;
    private final long eventTimestamp;

    public QuinoaNotificationEvent(String notificationId, int actionId, long eventTimestamp) {
        this.notificationId = notificationId;
        this.actionId = actionId;
        this.eventTimestamp = eventTimestamp;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public int getActionId() {
        return actionId;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    /**
     * The upload task's tag: one task per event.
     */
    public String getTag() {
        // For example, id "n1", action 2 and time 1000 give NotificationEvent_n1_2_1000; events
        // with equal fields get the same tag.
        return "NotificationEvent_" + notificationId + "_" + actionId + "_" + eventTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals one
        // of this class.
        if (o == null || getClass() != o.getClass()) return false;
        QuinoaNotificationEvent that = (QuinoaNotificationEvent) o;
        // A null id equals only another null id.
        return actionId == that.actionId && eventTimestamp == that.eventTimestamp
                && (notificationId != null ? notificationId.equals(that.notificationId) : that.notificationId == null);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier scheme. The long timestamp is folded into an int by xoring
        // its high and low halves, as Long.hashCode does.
        int result = notificationId != null ? notificationId.hashCode() : 0;
        result = 31 * result + actionId;
        result = 31 * result + (int) (eventTimestamp ^ (eventTimestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "QuinoaNotificationEvent{notificationId='" + notificationId + "', actionId=" + actionId + ", eventTimestamp=" + eventTimestamp + '}';
    }
}
