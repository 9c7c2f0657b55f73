package com.talvato.android.quinoa.lib.notifications.external;

import com.google.gson.annotations.SerializedName;

/**
 * How the host app wants survey notifications shown: small icon, channel name, alert type
 * (DEFAULT_ALL, DEFAULT_SOUND, ...).
 */
public class NotificationPrefs {

    /**
     * Nothing set by the host: the defaults are used.
     */
    public static final NotificationPrefs INVALID_NOTIFICATION_PREFS = new NotificationPrefs(0, null, null);

    @SerializedName("small_icon")
    private int smallIcon;

    @SerializedName("channel_name")
    private String channelName;

    @SerializedName("alert_type")
    private String alertType;

    public NotificationPrefs(int smallIcon, String channelName, String alertType) {
        this.smallIcon = smallIcon;
        this.channelName = channelName;
        this.alertType = alertType;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getAlertType() {
        return alertType;
    }
}
