package com.talvato.android.quinoa.lib.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.b_2;
import com.talvato.android.quinoa.lib.BaseAsyncReceiver;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.GcmNetworkManagerHelper;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * Abstract receiver for all notification related processing
 */
public abstract class BaseNotificationReceiver extends BaseAsyncReceiver {

    public BaseNotificationReceiver(String name) {
        super(name);
    }

    /**
     * Sends a broadcast intent to the library clients
     *
     * @param context The calling context
     * @param notificationIntent The intent to send
     */
    protected void notifyClients(Context context, Intent notificationIntent) {
        // Restrict the broadcast to the host app's package when its info is available; with null
        // package info the intent goes out without a package set.
        QuinoaContext quinoaContext = getQuinoaContext(context);
        PackageInfo packageInfo = quinoaContext.getPackageInfo();
        if (packageInfo != null) {
            notificationIntent.setPackage(packageInfo.packageName);
        }

        quinoaContext.sendBroadcast(notificationIntent);
    }

    /**
     * Saves a new notification event and schedules a service to send the event to the
     * backend
     *
     * @param quinoaContext The SDK context
     * @param notificationId The notification ID
     * @param notificationEventAction The action taken on the notification
     */
    protected void saveAndSendEvent(QuinoaContext quinoaContext, String notificationId,
            final int notificationEventAction) {
        // save the notification event
        QuinoaNotificationEventsManager quinoaNotificationEventsManager =
                getQuinoaNotificationEventsManager(quinoaContext);
        // The event is stored before the upload task is scheduled, so an upload that fails or
        // never runs leaves it in local storage for the events checker to queue again.
        TimeHelper timeHelper = getTimeHelper();
        QuinoaNotificationEvent quinoaNotificationEvent =
                new QuinoaNotificationEvent(notificationId, notificationEventAction,
                        timeHelper.getCurrentTimeInMills());
        quinoaNotificationEventsManager.saveNotificationEvent(quinoaNotificationEvent);

        // schedule sending of the saved event
        scheduleEventSend(quinoaContext, quinoaNotificationEvent);
    }

    /**
     * Schedules a one shot task to attempt to send the notification event to the backend
     * @param quinoaContext The SDK context
     * @param eventData The notification event to be sent
     */
    private void scheduleEventSend(QuinoaContext quinoaContext, QuinoaNotificationEvent eventData) {
        // add service to send notification events
        Bundle sendEventTaskExtras = new Bundle();
        // The uploader rebuilds the event from exactly these three extras under these keys, so a
        // field added to the event must be copied here and in the events checker.
        sendEventTaskExtras.putString(
                NotificationEventUploaderService.EXTRA_NOTIFICATION_ID,
                eventData.getNotificationId());
        sendEventTaskExtras.putInt(
                NotificationEventUploaderService.EXTRA_EVENT_ACTION_ID,
                eventData.getActionId());
        sendEventTaskExtras.putLong(
                NotificationEventUploaderService.EXTRA_EVENT_TIMESTAMP,
                eventData.getEventTimestamp());
        OneoffTask sendEventTask = GcmNetworkManagerHelper.buildOneoffTask(
                NotificationEventUploaderService.class,
                eventData.getTag(),
                sendEventTaskExtras);
        b_2 gcm = getGcmNetworkManager(quinoaContext);
        gcm.a(sendEventTask);
    }

    /**
     * Overridable factories let subclasses and tests substitute collaborators; each call builds a
     * new instance.
     */
    protected QuinoaContext getQuinoaContext(Context context) {
        return new QuinoaContext(context);
    }

    protected QuinoaNotificationEventsManager getQuinoaNotificationEventsManager(QuinoaContext quinoaContext) {
        return new QuinoaNotificationEventsManager(quinoaContext);
    }

    protected TimeHelper getTimeHelper() {
        return new TimeHelper();
    }

    protected b_2 getGcmNetworkManager(QuinoaContext quinoaContext) {
        return quinoaContext.getGcmNetworkManager();
    }
}
