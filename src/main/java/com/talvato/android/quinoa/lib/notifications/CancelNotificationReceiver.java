/*
 * Handles a swiped-away notification. It broadcasts a cancel action to the app's own package
 * through notifyClients. It then records action code 3 for the id carried in the
 * "extra_notification_id" extra and schedules that event's upload. Last, it stops any refresh
 * cycle so a dismissed notification is not posted again.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * Manages handling cancellation of notification on notification swipe
 */
public class CancelNotificationReceiver extends BaseNotificationReceiver {

    private static final Tracer TRACER = new Tracer("CancelNotificationReceiver");

    public CancelNotificationReceiver() {
        super("CancelNotificationReceiver");
    }

    @Override
    public void receiveAsync(Context context, Intent intent) {
        TRACER.trace("Notification cancelled");

        // send intent to clients about swiped notification
        Intent notificationIntent = new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CANCELED");
        notifyClients(context, notificationIntent);

        QuinoaContext quinoaContext = getQuinoaContext(context);
        // If the intent has no "extra_notification_id", getStringExtra returns null and that null
        // becomes the event's notification id.
        saveAndSendEvent(quinoaContext, intent.getStringExtra(
                "extra_notification_id"),
                3);

        // stop the notification refreshing after a notification has been cancelled
        NotificationRefresherController notificationRefresherController = getNotificationRefresherController(quinoaContext);
        notificationRefresherController.stopRefreshing();
    }

    /**
     * Builds a new controller with its own TimeHelper on each call.
     */
    NotificationRefresherController getNotificationRefresherController(QuinoaContext quinoaContext) {
        TimeHelper timeHelper = new TimeHelper();
        return new NotificationRefresherController(quinoaContext, timeHelper);
    }
}
