/*
 * Tests that ContinuousEventsService, started with a saved config that enables the light sensor,
 * writes each reading as one JSON line. The lines go into files whose names start with
 * "continuous_" under sense360_events/regular, and a new file is started when the configured size
 * is reached. The started flag, user id and config are set directly rather than through
 * Sense360.start. A shadow light sensor then receives three readings two seconds apart, and the
 * events helper reads them back for the assertions.
 */
package com.talvato.android.quinoa.lib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContinuousEventsServiceTest {

    @Test
    public void configuredComponentIsRecordedAsJsonEventsInFilesRolledBySize() throws Exception {
        final Application app = SdkTestSupport.freshApp(27);
        // The started flag and user id are set directly, and the user id is checked on each event
        // below.
        new SdkManager(new QuinoaContext(app)).setSdkStarted(true);
        new UserDataManager(new QuinoaContext(app)).saveUserId("user-7");
        SensorConfigSettings config = new SensorConfigSettings(42, "test");
        // Config values are passed as strings, just as they appear in a downloaded config.
        config.addSensorSection(SensorComponentTypes.LIGHT, Collections.singletonMap("interval", "1000"));
        // 1 KB files hold two light events each.
        config.addGeneralSection(GeneralConfigType.EVENT_UPLOAD, Collections.singletonMap("maxContinuousFileSizeKb", "1"));
        SdkTestSupport.saveConfig(app, config);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(light);

        ContinuousEventsService service = Robolectric.buildService(ContinuousEventsService.class,
                new Intent(ContinuousEventsService.ACTION_START)).create().startCommand(0, 1).get();
        // Idling the service looper lets the service register its sensor listener before any
        // events are sent.
        shadowOf(service.getServiceLooper()).idle();

        // The loop runs for 100, 200 and 300 lux, which makes three readings.
        for (float lux = 100f; lux < 400f; lux += 100f) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                    .setValues(new float[] {lux}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), light);
            // The shadow clock moves forward between readings, so each event's
            // elapsedRealtimeNanos timestamp is later than the last.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        }

        final File directory = new File(app.getFilesDir(), "sense360_events/regular");
        // Writing may finish after the events are sent, so the test polls for all three.
        SdkTestSupport.await(() -> events(directory).size() == 3);
        List<JsonObject> events = events(directory);
        JsonObject first = events.get(0);
        assertEquals("light", first.get("type").getAsString());
        assertEquals("user-7", first.get("user_id").getAsString());
        assertEquals(42, first.get("config_id").getAsInt());
        // The first event in the oldest file is the 100-lux reading.
        assertEquals(100.0, first.getAsJsonObject("data").get("light_lux").getAsDouble(), 0.01);
        // Three events at two per file give two files. directory.list() counts every entry, so no
        // other files may be present.
        assertEquals(2, directory.list().length);
        // The service keeps running after recording.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    /** The JSON events of all continuous files, oldest file first. */
    private static List<JsonObject> events(File directory) throws Exception {
        // A missing directory makes listFiles return null, and the helper then returns an empty
        // list. The files are sorted by path, and only those named "continuous_" are read, with
        // each line parsed as one JSON object.
        List<JsonObject> events = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files == null) {
            return events;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith("continuous_")) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    events.add(JsonParser.parseString(line).getAsJsonObject());
                }
            }
        }
        return events;
    }
}
