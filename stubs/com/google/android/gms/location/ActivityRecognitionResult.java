// Stand-in for Play services' ActivityRecognitionResult (shrunk member names): the activities detected at one time, carried in an intent extra.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {

    /**
     * The extra the result travels in.
     */
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        this.probableActivities = new ArrayList<>(probableActivities);
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    /**
     * hasResult: whether the intent carries a result.
     */
    public static boolean a(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) instanceof ActivityRecognitionResult;
    }

    /**
     * extractResult: the result the intent carries, or null.
     */
    public static ActivityRecognitionResult b(Intent intent) {
        return a(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) : null;
    }

    /**
     * getTime: wall-clock milliseconds of the detection.
     */
    public long a() {
        return time;
    }

    /**
     * getActivityConfidence: the confidence (0 to 100) of an activity type, 0 when not detected.
     */
    public int a(int activityType) {
        for (DetectedActivity activity : probableActivities) {
            if (activity.getType() == activityType) {
                return activity.getConfidence();
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + probableActivities + ", timeMillis=" + time
                + ", elapsedRealtimeMillis=" + elapsedRealtimeMillis + "]";
    }
}
