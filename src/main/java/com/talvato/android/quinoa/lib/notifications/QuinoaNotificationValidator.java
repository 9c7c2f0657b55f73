package com.talvato.android.quinoa.lib.notifications;

import android.text.TextUtils;

/**
 * A notification needs an id, a title, a text and a survey URL; it is shown until it expires.
 */
public class QuinoaNotificationValidator {

    public boolean isValid(QuinoaNotification notification) {
        return notification != null
                && !TextUtils.isEmpty(notification.getId())
                && !TextUtils.isEmpty(notification.getTitle())
                && !TextUtils.isEmpty(notification.getText())
                && !TextUtils.isEmpty(notification.getSurveyUrl());
    }

    public boolean isValidToShow(QuinoaNotification notification) {
        return isValid(notification)
                && (notification.getExpiresAt() <= 0 || notification.getExpiresAt() > System.currentTimeMillis());
    }
}
