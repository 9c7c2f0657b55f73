package com.nortafen.m2m.internal.geofence;

import java.io.Serializable;

/**
 * Sniff-and-tell survey timing, kept with the geofence Config. Times are as the server sends
 * them; timestamp is when the settings arrived.
 */
public class SniffAndTellConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String surveyId;
    private long timestamp;
    private long rangeTimeBeforeSurvey;
    private long nextRangeTime;
    private long sleepBeforeRangeTime;

    public SniffAndTellConfig() {
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRangeTimeBeforeSurvey(long rangeTimeBeforeSurvey) {
        this.rangeTimeBeforeSurvey = rangeTimeBeforeSurvey;
    }

    public void setNextRangeTime(long nextRangeTime) {
        this.nextRangeTime = nextRangeTime;
    }

    public void setSleepBeforeRangeTime(long sleepBeforeRangeTime) {
        this.sleepBeforeRangeTime = sleepBeforeRangeTime;
    }
}
