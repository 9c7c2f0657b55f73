/*
 * Checks that the light component keeps at most one reading per interval. Of two readings at the
 * same clock time only the first is recorded, and a reading exactly one interval later is recorded
 * again. ShadowSystemClock moves the clock by hand, so the interval check sees exact times. Each
 * recorded event carries a type, a source and data holding lux and accuracy.
 */
package com.talvato.android.quinoa.lib.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/**
 * A throttled sensor component (light) run by the continuous collection: readings within the
 * interval are dropped, the others are recorded with their values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThrottledSensorComponentTest {

    @Test
    public void lightReadingsAreRecordedOncePerInterval() throws Exception {
        CollectionRun run = new CollectionRun();
        SensorManager sensorManager = (SensorManager) run.app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensorManager = shadowOf(sensorManager);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowSensorManager.addSensor(light);

        SensorConfigSettings config = new SensorConfigSettings(7, "test");
        // This component takes its interval under the key interval, not intervalMs as the
        // headphone and motion components do.
        config.addSensorSection(SensorComponentTypes.LIGHT, CollectionRun.section("interval", "1000"));
        run.start(config);
        // Asserted first, so the counts below test the throttle rather than a failed start.
        assertTrue(run.controller.isStarted());

        shadowSensorManager.sendSensorEventToListeners(reading(light, 120f));
        // Same clock time as the 120 lux reading, so this one is dropped.
        shadowSensorManager.sendSensorEventToListeners(reading(light, 130f));
        // Exactly 1000 ms is enough for the next reading to pass: 120 at t is kept, 130 at t is
        // dropped, 140 at t+1000 is kept.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        shadowSensorManager.sendSensorEventToListeners(reading(light, 140f));

        List<JsonObject> events = run.jsonEvents(2);
        assertEquals(2, events.size());
        assertEquals("light", events.get(0).get("type").getAsString());
        assertEquals("Light", events.get(0).get("source").getAsString());
        JsonObject first = events.get(0).getAsJsonObject("data");
        assertEquals(120f, first.get("light_lux").getAsFloat(), 0f);
        // The accuracy is copied from the event, which the helper sets to high.
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, first.get("accuracy").getAsInt());
        assertEquals(140f, events.get(1).getAsJsonObject("data").get("light_lux").getAsFloat(), 0f);

        run.controller.stopDataCollection();
        assertTrue(shadowSensorManager.getListeners().isEmpty());
    }

    /**
     * Builds a one-value light event with high accuracy and the current elapsed-realtime
     * timestamp.
     */
    private static android.hardware.SensorEvent reading(Sensor sensor, float value) {
        return SensorEventBuilder.newBuilder()
                .setSensor(sensor)
                .setValues(new float[] {value})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build();
    }
}
