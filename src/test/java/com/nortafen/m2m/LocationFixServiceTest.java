/*
 * Runs one location-fix cycle of LocationFixService against a started SDK. The service is started,
 * a device location close to a stored location is simulated, and the resulting fix intent is
 * delivered to the service. The geofence entry intent is then handled by
 * LocationStateIntentService. Success is read from the server's recorded /location/notify and
 * /device/log requests and from the size of LocationFixService.geofences, counting only requests
 * made after the totals taken at the start.
 */
package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.geofence.locations.LocationStateIntentService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.BeaconService;

/** Job 3: a fused fix fetches the nearby locations, sets geofences, and entering one notifies the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationFixServiceTest {

    @Test
    public void aFixInsideAStoreSetsGeofencesAndNotifiesTheEntry() throws Exception {
        Application app = M2MTestSupport.freshProcess();
        M2MTestSupport.startSdk(app, "app-uuid-geo");
        int notifiesBefore = BeaconService.requests("/location/notify").size();
        int logsBefore = BeaconService.requests("/device/log").size();
        // startedService drains every queued service start and returns the first
        // LocationFixService one, so later lookups see only starts made after this line.
        Intent request = M2MTestSupport.startedService(app, LocationFixService.class);
        ServiceController<LocationFixService> fix = Robolectric.buildService(LocationFixService.class, request).create().startCommand(0, 1);
        // Waits until googleApiClient.j() returns true before simulating the location.
        M2MTestSupport.await(() -> LocationFixService.googleApiClient.j());

        // the device is at Corner Market (data file location 1001, radius 150 m)
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // About 5.6 m north and 4.2 m west of location 1001 at 40.741, -73.9897, roughly 7 m in
        // all. That is well inside its 150 m radius, with 20 m accuracy.
        here.setLatitude(40.74105);
        here.setLongitude(-73.98975);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Intent fixIntent = M2MTestSupport.startedService(app, LocationFixService.class);
        assertNotNull(fixIntent);
        assertEquals(LocationFixService.locationFixAction, fixIntent.getAction());
        // The fix intent goes to the same service instance, as start id 2.
        fix.withIntent(fixIntent).startCommand(0, 2);

        final Intent[] enter = new Intent[1];
        M2MTestSupport.await(() -> (enter[0] = M2MTestSupport.startedService(app, LocationStateIntentService.class)) != null);
        LocationStateIntentService state = Robolectric.buildService(LocationStateIntentService.class, enter[0]).create().get();
        // onHandleIntent is protected, so it is called by reflection on the created service with
        // the entry intent.
        ReflectionHelpers.callInstanceMethod(state, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, enter[0]));

        M2MTestSupport.await(() -> BeaconService.requests("/location/notify").size() > notifiesBefore);
        List<BeaconService.Request> notifies = BeaconService.requests("/location/notify");
        // Index notifiesBefore is the first /location/notify request made during this test.
        assertEquals("1001", notifies.get(notifiesBefore).body.get("location_id").getAsString());
        M2MTestSupport.await(() -> BeaconService.requests("/device/log").size() > logsBefore);
        assertEquals("geo-region-entry", BeaconService.requests("/device/log").get(logsBefore).body.get("type").getAsString());
        // the entered geofence is tracked once
        assertEquals(1, LocationFixService.geofences.size());
    }
}
