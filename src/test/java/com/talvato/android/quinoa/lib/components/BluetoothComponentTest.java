/*
 * Grants the Bluetooth permissions, enables the adapter and starts the Bluetooth sensor component
 * with scanTimeMs 5000, which must start discovery at once. A found-device broadcast is sent, then
 * the main looper is advanced by the full 5000 ms so the round ends and writes one event. That
 * event must carry the device's name, address, bond state and type. Discovery must restart for the
 * next round and stop when collection stops.
 */
package com.talvato.android.quinoa.lib.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.List;

/**
 * The Bluetooth component: each scan round of scanTimeMs records the devices discovery found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothComponentTest {

    @Test
    public void scanRoundRecordsFoundDevices() throws Exception {
        CollectionRun run = new CollectionRun();
        shadowOf(run.app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The builder refuses a disabled adapter, so it is enabled before start.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        SensorConfigSettings config = new SensorConfigSettings(7, "test");
        config.addSensorSection(SensorComponentTypes.BLUETOOTH, CollectionRun.section("scanTimeMs", "5000"));
        run.start(config);
        assertTrue(adapter.isDiscovering());

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(device).setName("Headset");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        run.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // idleFor advances the looper clock by exactly one scan time so the round's end runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        List<JsonObject> events = run.jsonEvents(1);
        assertEquals("bluetooth", events.get(0).get("type").getAsString());
        JsonArray devices = events.get(0).getAsJsonObject("data").getAsJsonArray("devices");
        assertEquals(1, devices.size());
        JsonObject found = devices.get(0).getAsJsonObject();
        assertEquals("Headset", found.get("name").getAsString());
        assertEquals("00:11:22:AA:BB:CC", found.get("address").getAsString());
        assertEquals(BluetoothDevice.BOND_BONDED, found.get("bond_state").getAsInt());
        assertEquals(BluetoothDevice.DEVICE_TYPE_CLASSIC, found.get("type").getAsInt());
        // After the round's event is written, discovery must already be running again.
        assertTrue("next round scans again", adapter.isDiscovering());

        run.controller.stopDataCollection();
        assertFalse(adapter.isDiscovering());
    }
}
