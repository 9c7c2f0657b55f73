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

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getRangeTimeBeforeSurvey() {
        return rangeTimeBeforeSurvey;
    }

    public void setRangeTimeBeforeSurvey(long rangeTimeBeforeSurvey) {
        this.rangeTimeBeforeSurvey = rangeTimeBeforeSurvey;
    }

    public long getNextRangeTime() {
        return nextRangeTime;
    }

    public void setNextRangeTime(long nextRangeTime) {
        this.nextRangeTime = nextRangeTime;
    }

    public long getSleepBeforeRangeTime() {
        return sleepBeforeRangeTime;
    }

    public void setSleepBeforeRangeTime(long sleepBeforeRangeTime) {
        this.sleepBeforeRangeTime = sleepBeforeRangeTime;
    }
}
