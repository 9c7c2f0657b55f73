/*
 * Starts the SDK as the app does, then inspects what followed. One test checks the publisher init
 * request the server recorded and the instance id left in M2MSvcConfig. The other checks the
 * services started afterwards and the proximity UUIDs saved from the server's settings.
 */
package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.nortafen.m2m.internal.IBeaconConsumerService;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;

import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BeaconService;

/** Jobs 1 and 2: the app starts the SDK; its init reaches the server and starts monitoring. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class M2MBeaconMonitorTest {

    @Test
    public void startingSendsPublisherInitAndKeepsTheInstance() throws Exception {
        Application app = M2MTestSupport.freshProcess();
        RecordingListener listener = M2MTestSupport.startSdk(app, "app-uuid-start");

        assertTrue(M2MBeaconMonitor.isStarted());
        BeaconService.Request init = null;
        // The server keeps requests from earlier tests, so the loop keeps the last init whose
        // app_uuid matches; if none matches, init stays null and the next assertion throws
        // NullPointerException.
        for (BeaconService.Request r : BeaconService.requests("/publisher/init")) {
            init = "app-uuid-start".equals(r.body.get("app_uuid").getAsString()) ? r : init;
        }
        assertEquals("app-uuid-start", init.body.get("app_uuid").getAsString());
        assertEquals("android", init.body.get("platform").getAsString());
        assertEquals("0", init.body.get("stopped").getAsString());
        assertEquals("always", init.body.get("location_permission").getAsString());
        assertNotNull(M2MSvcConfig.load(app).getInstanceId());
        assertTrue(listener.errors.isEmpty());
    }

    @Test
    public void initStartsBeaconsAndLocationsWithTheServerSettings() throws Exception {
        Application app = M2MTestSupport.freshProcess();
        M2MTestSupport.startSdk(app, "app-uuid-init");

        // Drains every service start queued so far in this test, in order.
        List<Intent> started = M2MTestSupport.startedServices(app);
        boolean beacons = false;
        boolean locations = false;
        for (Intent i : started) {
            String cls = i.getComponent().getClassName();
            beacons |= cls.equals(IBeaconConsumerService.class.getName());
            // The location service counts only when started with requestAction; a start with any
            // other action leaves the flag false.
            locations |= cls.equals(LocationFixService.class.getName()) && LocationFixService.requestAction.equals(i.getAction());
        }
        assertTrue(beacons);
        assertTrue(locations);
        assertTrue(M2MSvcConfig.load(app).getProximityUuids().contains("F7826DA6-4FA2-4E98-8024-BC5B71E0893E"));
    }
}
