/*
 * Checks that the headphone component records the headphone state once when collection starts,
 * again after each interval, and never after collection stops. The test flips Robolectric's
 * wired-headset flag, which the Awareness snapshot reads through AudioManager. It moves time by
 * idling the paused main looper, on which the snapshot posts each answer, and reads the recorded
 * events back through the collection run.
 */
package com.talvato.android.quinoa.lib.components;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.google.gson.JsonObject;
import com.talvato.android.quinoa.lib.playservices.awareness.AwarenessApiHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The headphone component: the fixed-interval trigger asks for the headphone state at start and
 * then every intervalMs, and each answer is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeadphoneStateComponentTest {

    @Test
    @SuppressWarnings("deprecation")
    public void stateIsRecordedEveryInterval() throws Exception {
        // the handler is a process-wide singleton: start from one bound to this test's app
        ReflectionHelpers.setStaticField(AwarenessApiHandler.class, "instance", null);
        CollectionRun run = new CollectionRun();
        AudioManager audioManager = (AudioManager) run.app.getSystemService(Context.AUDIO_SERVICE);
        // Robolectric's AudioManager keeps this flag, and the snapshot's isWiredHeadsetOn check
        // sees it, so the first answer is plugged in.
        audioManager.setWiredHeadsetOn(true);

        SensorConfigSettings config = new SensorConfigSettings(7, "test");
        config.addSensorSection(SensorComponentTypes.HEADPHONE_STATE, CollectionRun.section("intervalMs", "1000"));
        run.start(config);

        List<JsonObject> events = run.jsonEvents(1);
        assertEquals(1, events.size());
        assertEquals("headphone_state", events.get(0).get("type").getAsString());
        // Plugged in is recorded as 1; the unplugged answer later is recorded as 0.
        assertEquals(1, events.get(0).getAsJsonObject("data").get("state").getAsInt());

        audioManager.setWiredHeadsetOn(false);
        // Moving the main looper on by exactly one 1000 ms interval lets the second request and
        // its posted answer run.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        events = run.jsonEvents(2);
        assertEquals(2, events.size());
        assertEquals(0, events.get(1).getAsJsonObject("data").get("state").getAsInt());

        run.controller.stopDataCollection();
        // Three more intervals after stop must add nothing, and the short real-time sleep leaves
        // room for any work off the main thread to land before the count is checked.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        Thread.sleep(200);
        assertEquals(2, run.jsonEvents(2).size());
    }
}
