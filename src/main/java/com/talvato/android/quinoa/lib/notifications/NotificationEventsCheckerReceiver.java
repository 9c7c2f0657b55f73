/*
 * Schedules an upload again for every notification event still kept in local storage. For each
 * event it builds the same three extras BaseNotificationReceiver uses and schedules a one-off
 * NotificationEventUploaderService task tagged with the event's tag. Events leave storage only
 * when the uploader removes them, so each run reschedules whatever is still pending.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.b_2;
import com.talvato.android.quinoa.lib.BaseAsyncReceiver;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.GcmNetworkManagerHelper;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.util.Set;

/**
 * Receiver that sends notification events stored in the local storage
 */
public class NotificationEventsCheckerReceiver extends BaseAsyncReceiver {

    public static final String TAG = "NotificationEventsCheckerReceiver";

    private static final Tracer TRACER = new Tracer("NotificationEventsCheckerReceiver");

    public NotificationEventsCheckerReceiver() {
        super(TAG);
    }

    @Override
    public void receiveAsync(Context context, Intent intent) {
        QuinoaContext quinoaContext = getQuinoaContext(context);
        Set<QuinoaNotificationEvent> notificationEvents =
                getQuinoaNotificationEventsManager(quinoaContext).getAllNotificationEvents();
        // An empty set schedules nothing, but the run still updates the last execution time.
        TRACER.trace("Check for notification events and found : " + notificationEvents.size());

        // update the last execution time
        getScheduledServiceManager(quinoaContext).saveLastExecutionTime(TAG);

        // The execution time has already been saved at this point, so the run is recorded before
        // any task is scheduled.
        b_2 gcmNetworkManager = getGcmNetworkManager(quinoaContext);
        // send all notification events stored in the local storage
        for (QuinoaNotificationEvent eventData : notificationEvents) {
            Bundle sendTaskExtras = new Bundle();
            sendTaskExtras.putString(
                    NotificationEventUploaderService.EXTRA_NOTIFICATION_ID,
                    eventData.getNotificationId());
            sendTaskExtras.putInt(
                    NotificationEventUploaderService.EXTRA_EVENT_ACTION_ID,
                    eventData.getActionId());
            sendTaskExtras.putLong(
                    NotificationEventUploaderService.EXTRA_EVENT_TIMESTAMP,
                    eventData.getEventTimestamp());

            OneoffTask sendEventTask = GcmNetworkManagerHelper.buildOneoffTask(
                    NotificationEventUploaderService.class,
                    eventData.getTag(),
                    sendTaskExtras);
            // The task gets one event per call, and the uploader rebuilds that event from these
            // three extras.
            gcmNetworkManager.a(sendEventTask);
        }
    }

    QuinoaContext getQuinoaContext(Context context) {
        return new QuinoaContext(context);
    }

    QuinoaNotificationEventsManager getQuinoaNotificationEventsManager(QuinoaContext quinoaContext) {
        return new QuinoaNotificationEventsManager(quinoaContext);
    }

    /**
     * Builds a new ScheduledServiceManager with its own TimeHelper on each call.
     */
    ScheduledServiceManager getScheduledServiceManager(QuinoaContext quinoaContext) {
        return new ScheduledServiceManager(quinoaContext,
                new TimeHelper());
    }

    b_2 getGcmNetworkManager(QuinoaContext quinoaContext) {
        return quinoaContext.getGcmNetworkManager();
    }
}
