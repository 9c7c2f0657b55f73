package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.nortafen.m2m.internal.IBeaconConsumerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BeaconService;

/** Job 4: a ranged known beacon is reported to the app and the server; the server's detection comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IBeaconConsumerServiceTest {

    /** An iBeacon advertisement: flags, then Apple manufacturer data with uuid, major, minor, tx power. */
    static byte[] advertisement(String uuid, int major, int minor) {
        byte[] rec = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, rec, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            rec[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        rec[25] = (byte) (major >> 8);
        rec[26] = (byte) major;
        rec[27] = (byte) (minor >> 8);
        rec[28] = (byte) minor;
        rec[29] = (byte) -59;
        return rec;
    }

    @Test
    public void aKnownBeaconIsReportedOnceWhileInRange() throws Exception {
        Application app = M2MTestSupport.freshProcess();
        RecordingListener listener = M2MTestSupport.startSdk(app, "app-uuid-beacon");
        Intent start = M2MTestSupport.startedService(app, IBeaconConsumerService.class);
        Robolectric.buildService(IBeaconConsumerService.class, start).create().startCommand(0, 1);
        assertEquals(IBeaconConsumerService.State.RANGING, IBeaconConsumerService.getState());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        int before = BeaconService.requests("/beacon/notify").size();
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, advertisement("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1, 7));
        // the SDK's own detection, then the one the server confirms with its place
        M2MTestSupport.await(() -> listener.detections.size() >= 2);
        assertEquals(1, listener.detections.get(0).getInt("major"));
        assertEquals("Corner Market", listener.detections.get(1).getString("chain_name"));
        assertEquals(before + 1, BeaconService.requests("/beacon/notify").size());

        // seen again within the expiry: not reported again
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -58, advertisement("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1, 7));
        M2MTestSupport.await(() -> true);
        Thread.sleep(300);
        assertEquals(before + 1, BeaconService.requests("/beacon/notify").size());

        // unseen for longer than monitor_expire_seconds (30 s from the server): reported again
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(31));
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -61, advertisement("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1, 7));
        M2MTestSupport.await(() -> BeaconService.requests("/beacon/notify").size() == before + 2);
    }
}
