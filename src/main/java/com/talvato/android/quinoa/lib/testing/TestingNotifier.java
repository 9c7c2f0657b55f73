/*
 * Posts a simple, auto-cancelling testing notification with a built-in icon under a fixed tag. The
 * caller's id decides which earlier notification it replaces. On O and later it goes on the
 * channel that NotificationChannelCreator registers.
 */
package com.talvato.android.quinoa.lib.testing;

import android.app.Notification;
import android.os.Build;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.notifications.NotificationChannelCreator;

/**
 * Shows the outcome of a testing run as a notification.
 */
class TestingNotifier {

    static final String NOTIFICATION_TAG = "sense360_testing";

    private final QuinoaContext quinoaContext;

    TestingNotifier(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    @SuppressWarnings("deprecation")
    void show(int id, String title, String message) {
        // The title is also passed as the channel name, so each run on O and later renames that
        // single channel to its own title.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(quinoaContext.getContext(),
                        new NotificationChannelCreator(quinoaContext.getNotificationManager()).createChannel(title))
                : new Notification.Builder(quinoaContext.getContext());
        builder.setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        // The same tag and id replace an earlier notification. The tag differs from the survey
        // notification's, so the two never collide.
        quinoaContext.getNotificationManager().notify(NOTIFICATION_TAG, id, builder.build());
    }
}
