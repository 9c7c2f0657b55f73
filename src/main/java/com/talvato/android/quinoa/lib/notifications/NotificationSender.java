/*
 * Builds and posts the survey notification from a QuinoaNotification. The host's preferences
 * choose the alert defaults, the small icon and, on O and later, the channel name; each falls back
 * to config, the app's resources or a system value when unset. The click and swipe intents go to
 * two broadcast receivers and carry the notification's id, survey URL and redirect handler. A
 * fixed tag and id are used, so each send replaces the survey notification shown before rather
 * than adding another.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.notifications.external.NotificationPrefs;

/**
 * Posts a survey notification: a click goes to {@link ClickNotificationReceiver}, a swipe to
 * {@link CancelNotificationReceiver}.
 */
public class NotificationSender {

    /**
     * Together with NOTIFICATION_ID, this names the posted notification; notify with the same pair
     * updates it in place.
     */
    static final String NOTIFICATION_TAG = "sense360_survey";
    static final int NOTIFICATION_ID = 360;
    static final String CHANNEL_NAME_RESOURCE = "sense360_notification_channel_name";

    private final QuinoaContext quinoaContext;
    private final ConfigProvider configProvider;
    private final NotificationManager notificationManager;
    private final NotificationPrefsManager notificationPrefsManager;
    private final NotificationChannelCreator notificationChannelCreator;

    public NotificationSender(QuinoaContext quinoaContext, ConfigProvider configProvider, NotificationManager notificationManager,
            NotificationPrefsManager notificationPrefsManager, NotificationChannelCreator notificationChannelCreator) {
        this.quinoaContext = quinoaContext;
        this.configProvider = configProvider;
        this.notificationManager = notificationManager;
        this.notificationPrefsManager = notificationPrefsManager;
        this.notificationChannelCreator = notificationChannelCreator;
    }

    @SuppressWarnings("deprecation")
    public void send(QuinoaNotification quinoaNotification) {
        Context context = quinoaContext.getContext();
        NotificationPrefs prefs = notificationPrefsManager.getNotificationPrefs();
        // A non-empty alert type from the host wins. Otherwise config's alertType is used, and
        // DEFAULT_ALL's name when config has none. NotificationAlertType.fromName then turns the
        // chosen name into defaults flags.
        String alertTypeName = !TextUtils.isEmpty(prefs.getAlertType()) ? prefs.getAlertType()
                : configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "alertType", NotificationAlertType.DEFAULT_ALL.name());

        // Channels exist only from O on, and here the channel is registered again on every send,
        // with the name from getChannelName.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, notificationChannelCreator.createChannel(getChannelName(prefs)))
                : new Notification.Builder(context);
        builder.setSmallIcon(getSmallIcon(prefs))
                .setContentTitle(quinoaNotification.getTitle())
                .setContentText(quinoaNotification.getText())
                .setDefaults(NotificationAlertType.fromName(alertTypeName).getDefaults())
                .setAutoCancel(true)
                .setContentIntent(buildIntent(ClickNotificationReceiver.class, quinoaNotification))
                .setDeleteIntent(buildIntent(CancelNotificationReceiver.class, quinoaNotification));

        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, builder.build());
    }

    private PendingIntent buildIntent(Class<?> receiver, QuinoaNotification quinoaNotification) {
        // Both intents use request code 0 and FLAG_UPDATE_CURRENT but target different receivers,
        // so they stay two separate intents. A later send to the same receiver overwrites the
        // extras of the earlier one.
        Intent intent = quinoaContext.createIntent(receiver);
        intent.putExtra("extra_notification_id", quinoaNotification.getId());
        intent.putExtra("extra_survey_url", quinoaNotification.getSurveyUrl());
        intent.putExtra("extra_redirect_handler", quinoaNotification.getRedirectHandler());
        return PendingIntent.getBroadcast(quinoaContext.getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private int getSmallIcon(NotificationPrefs prefs) {
        // 0 means the host set no icon, as in INVALID_NOTIFICATION_PREFS. The fallback is the
        // app's own icon, then a built-in system icon if the app has none.
        if (prefs.getSmallIcon() != 0) {
            return prefs.getSmallIcon();
        }
        int appIcon = quinoaContext.getContext().getApplicationInfo().icon;
        return appIcon != 0 ? appIcon : android.R.drawable.stat_notify_more;
    }

    private String getChannelName(NotificationPrefs prefs) {
        if (!TextUtils.isEmpty(prefs.getChannelName())) {
            return prefs.getChannelName();
        }
        Context context = quinoaContext.getContext();
        // getIdentifier returns 0 when the host app defines no string with this name. A host can
        // thus supply the channel name through its own resources; otherwise the tag text is used.
        int resId = context.getResources().getIdentifier(CHANNEL_NAME_RESOURCE, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : NOTIFICATION_TAG;
    }
}
