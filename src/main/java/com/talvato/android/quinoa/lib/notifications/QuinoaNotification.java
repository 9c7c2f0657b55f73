/*
 * Plain data holder that Gson fills from snake-case JSON keys and that QuinoaNotificationManager
 * stores back as JSON. Its fields are set only by the constructor or by deserialization and are
 * read through getters.
 */
package com.talvato.android.quinoa.lib.notifications;

import com.google.gson.annotations.SerializedName;

/**
 * A survey notification as the config service sends it.
 */
public class QuinoaNotification {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("text")
    private String text;

    /**
     * Copied, along with the redirect handler and id, into the click and cancel intents that
     * NotificationSender builds.
     */
    @SerializedName("survey_url")
    private String surveyUrl;

    @SerializedName("redirect_handler")
    private String redirectHandler;

    /**
     * Milliseconds since the epoch after which it isn't shown; 0 for never.
     */
    @SerializedName("expires_at")
    private long expiresAt;

    public QuinoaNotification(String id, String title, String text, String surveyUrl, String redirectHandler, long expiresAt) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.surveyUrl = surveyUrl;
        this.redirectHandler = redirectHandler;
        this.expiresAt = expiresAt;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public String getRedirectHandler() {
        return redirectHandler;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    @Override
    public String toString() {
        // The body text is left out of this string.
        return "QuinoaNotification{id='" + id + "', title='" + title + "', surveyUrl='" + surveyUrl + "', redirectHandler='"
                + redirectHandler + "', expiresAt=" + expiresAt + '}';
    }
}
