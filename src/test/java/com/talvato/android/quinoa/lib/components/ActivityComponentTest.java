/*
 * Starts activity collection on both the continuous and the sensor-pulling path. It then looks up
 * each path's pending intent by action and package with FLAG_NO_CREATE, which yields null unless
 * the component has already created it. One recognition result with three activities is sent
 * through each, and the JSON events are checked for per-activity confidences, 0 for absent
 * activities, and the most probable activity. Stopping collection must leave no receiver for
 * either action.
 */
package com.talvato.android.quinoa.lib.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The activity component on both paths (continuous and sensor pulling): a recognition result that Play services delivers through
 * the component's pending intent is recorded with each activity's confidence and the most
 * probable one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityComponentTest {

    /**
     * These must equal the actions in the component's own intents, or the FLAG_NO_CREATE lookups
     * below return null.
     */
    private static final String ACTION_CONTINUOUS = "com.talvato.android.quinoa.lib.action.CONTINUOUS_ACTIVITY_UPDATES";
    private static final String ACTION_SENSOR_PULLING = "com.talvato.android.quinoa.lib.action.SENSOR_PULLING_ACTIVITY_UPDATES";

    @Test
    public void deliveredResultIsRecorded() throws Exception {
        CollectionRun run = new CollectionRun();
        // The sensor-path activity builder refuses to build without this permission.
        shadowOf(run.app).grantPermissions("com.google.android.gms.permission.ACTIVITY_RECOGNITION");

        SensorConfigSettings config = new SensorConfigSettings(7, "test");
        // The continuous path needs heartbeatIntervalMs (60000 ms here), and the sensor path needs
        // interval (30000 ms).
        config.addContinuousSection(ContinuousComponentTypes.ACTIVITY, CollectionRun.section("heartbeatIntervalMs", "60000"));
        config.addSensorSection(SensorComponentTypes.ACTIVITY, CollectionRun.section("interval", "30000"));
        run.start(config);
        // Idling runs work posted to the main thread, so the pending intents exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        long detectedAt = 1700000000000L;
        // ON_FOOT at 75 is the highest confidence, so mp_name should be foot with mp_confidence
        // 75. The time 1700000000000 ms becomes start_time, and 5000 is the elapsed-realtime
        // argument.
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(
                new DetectedActivity(DetectedActivity.ON_FOOT, 75),
                new DetectedActivity(DetectedActivity.WALKING, 70),
                new DetectedActivity(DetectedActivity.STILL, 10)), detectedAt, 5000L);
        for (String action : new String[] {ACTION_CONTINUOUS, ACTION_SENSOR_PULLING}) {
            Intent updates = new Intent(action).setPackage(run.app.getPackageName());
            // FLAG_NO_CREATE only finds an existing pending intent; FLAG_MUTABLE allows send to
            // fill in the result extra.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(run.app, 0, updates,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            assertNotNull(action + " asked for", pendingIntent);
            pendingIntent.send(run.app, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result));
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Waits until at least two events exist, one from each path.
        List<JsonObject> events = run.jsonEvents(2);
        assertEquals("one event per path", 2, events.size());
        for (JsonObject event : events) {
            assertEquals("activity", event.get("type").getAsString());
            assertEquals(detectedAt, event.get("start_time").getAsLong());
            JsonObject data = event.getAsJsonObject("data");
            assertEquals(75, data.get("foot").getAsInt());
            assertEquals(70, data.get("walk").getAsInt());
            assertEquals(10, data.get("still").getAsInt());
            // No IN_VEHICLE activity is in the result, so car is recorded as 0.
            assertEquals(0, data.get("car").getAsInt());
            assertEquals("foot", data.get("mp_name").getAsString());
            assertEquals(75, data.get("mp_confidence").getAsInt());
        }

        run.controller.stopDataCollection();
        // After stop, no receiver may remain for either action.
        assertFalse(shadowOf(run.app).hasReceiverForIntent(new Intent(ACTION_CONTINUOUS)));
        assertFalse(shadowOf(run.app).hasReceiverForIntent(new Intent(ACTION_SENSOR_PULLING)));
    }
}
