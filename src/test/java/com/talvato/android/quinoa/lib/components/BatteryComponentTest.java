/*
 * Starts the continuous battery component. It sends a sticky ACTION_BATTERY_CHANGED with level 90
 * on scale 200, then a bare ACTION_BATTERY_LOW, and checks the three recorded events in order. It
 * also queries the level on demand and checks that stopping collection leaves no battery receiver.
 */
package com.talvato.android.quinoa.lib.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.talvato.android.quinoa.lib.components.battery.BatteryLevelQueryableComponent;
import com.talvato.android.quinoa.lib.components.battery.BatteryLevelSensorEventData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The battery: broadcasts recorded by the continuous component, and the level read on demand, both
 * in percent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatteryComponentTest {

    @Test
    public void batteryBroadcastsAndQueriedLevelCarryThePercentage() throws Exception {
        CollectionRun run = new CollectionRun();
        SensorConfigSettings config = new SensorConfigSettings(7, "test");
        config.addContinuousSection(ContinuousComponentTypes.BATTERY_EVENT, CollectionRun.section());
        run.start(config);

        // Level 90 on scale 200 is 45 percent. The intent is sent sticky so it stays available
        // after delivery, and the query below also expects 45.
        run.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // This intent carries no level extra, so its event records -1.
        run.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();

        List<JsonObject> events = run.jsonEvents(3);
        List<String> recorded = new ArrayList<>();
        for (JsonObject event : events) {
            assertEquals("battery_event", event.get("type").getAsString());
            JsonObject data = event.getAsJsonObject("data");
            recorded.add(data.get("battery_event").getAsString() + "@" + data.get("battery_level").getAsFloat());
        }
        // The one changed broadcast yields two events, one for the charging status and one for the
        // USB plug, both at 45.0. The low event follows.
        List<String> expected = new ArrayList<>();
        expected.add("status_charging@45.0");
        expected.add("plugged_usb@45.0");
        expected.add("battery_low@-1.0");
        assertEquals(expected, recorded);

        // Reads the level directly, outside the continuous controller.
        BatteryLevelSensorEventData level = (BatteryLevelSensorEventData)
                new BatteryLevelQueryableComponent(run.appContext).query(run.quinoaContext);
        assertEquals(45f, level.getBatteryLevel(), 0f);

        run.controller.stopDataCollection();
        // Stopping collection must unregister the battery-changed receiver.
        assertTrue(shadowOf(run.app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
    }
}
