/*
 * Turns one activity-recognition result into a flat map of per-activity ints plus the most
 * probable activity, and writes them as JSON properties. The constructor passes a Date built from
 * a long taken from the result, together with the reception time, to BaseEventData. It then fills
 * the map in a fixed key order while tracking the highest value. writeDetails writes every map
 * entry according to its value type.
 */
package com.talvato.android.quinoa.lib.components.activity;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ActivityEventData extends BaseEventData {
    private static final Tracer TRACER = new Tracer(ActivityEventData.class.getSimpleName());

    private final Map<String, Object> details = new HashMap<>();
    /**
     * The seeds "" and -1 are replaced by the first activity whose value exceeds -1. Because the
     * comparison is strict, the earliest key wins a tie: car 10, bike 40, foot 40 gives mp_name
     * bike with mp_confidence 40.
     */
    private String mostProbableActivity;
    private int mostProbableConfidence;

    public ActivityEventData(Date timeStamp, ActivityRecognitionResult result) {
        super(new Date(result.a()), timeStamp, EventTypes.ACTIVITY);
        this.mostProbableActivity = "";
        this.mostProbableConfidence = -1;
        addActivitiesToDetailsMap(result);
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        // HashMap order is unspecified, so the order of JSON properties is not fixed. An
        // IOException on one entry is traced, and the loop continues with the next entry.
        for (Map.Entry<String, Object> entry : details.entrySet()){
            try {
                if(entry.getValue() instanceof Long){
                    writer.name(entry.getKey()).value((Long)entry.getValue());
                } else if(entry.getValue() instanceof Integer){
                    writer.name(entry.getKey()).value((Integer)entry.getValue());
                } else  {
                    writer.name(entry.getKey()).value((String) entry.getValue());
                }
            } catch (IOException e) {
                TRACER.traceError(e);
            }
        }
    }

    @Override
    public void writeDetails(JsonWriter jsonWriter, EventVisitDataPart eventVisitDataPart) {
        // The event's own properties are written first, then the visit part's, into the same
        // writer.
        writeDetails(jsonWriter);
        eventVisitDataPart.writeDetails(jsonWriter);
    }

    private void addActivitiesToDetailsMap(ActivityRecognitionResult result) {
        // This call order decides ties for the most probable activity, because earlier keys win.
        addActivityToDetailsMap("car", DetectedActivity.IN_VEHICLE, result);
        addActivityToDetailsMap("bike", DetectedActivity.ON_BICYCLE, result);
        addActivityToDetailsMap("foot", DetectedActivity.ON_FOOT, result);
        addActivityToDetailsMap("run", DetectedActivity.RUNNING, result);
        addActivityToDetailsMap("still", DetectedActivity.STILL, result);
        addActivityToDetailsMap("tilt", DetectedActivity.TILTING, result);
        addActivityToDetailsMap("unknown", DetectedActivity.UNKNOWN, result);
        addActivityToDetailsMap("walk", DetectedActivity.WALKING, result);

        // If no value exceeds -1, mp_name stays empty and mp_confidence stays -1.
        details.put("mp_name", mostProbableActivity);
        details.put("mp_confidence", mostProbableConfidence);
    }

    private void addActivityToDetailsMap(String key, int detectionActivity, ActivityRecognitionResult result) {
        // The result's int for this activity is stored under key and compared with the running
        // maximum.
        int probableActivity = result.a(detectionActivity);
        details.put(key, probableActivity);
        if (probableActivity > mostProbableConfidence) {
            mostProbableConfidence = probableActivity;
            mostProbableActivity = key;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof together with super.equals, so the base event's fields must also match.
        if (!(o instanceof ActivityEventData) || !super.equals(o)) return false;

        ActivityEventData that = (ActivityEventData) o;

        return mostProbableConfidence == that.mostProbableConfidence
                && !(details != null ? !details.equals(that.details) : that.details != null)
                && !(mostProbableActivity != null ? !mostProbableActivity.equals(that.mostProbableActivity) : that.mostProbableActivity != null);
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, starting from the base hash.
        int result = super.hashCode();
        result = 31 * result + (details != null ? details.hashCode() : 0);
        result = 31 * result + (mostProbableActivity != null ? mostProbableActivity.hashCode() : 0);
        result = 31 * result + mostProbableConfidence;
        return result;
    }

    @Override
    public String toString() {
        return "ActivityEventData{" +
                "details=" + details +
                ", mostProbableActivity='" + mostProbableActivity + '\'' +
                ", mostProbableConfidence=" + mostProbableConfidence +
                "} " + super.toString();
    }
}
