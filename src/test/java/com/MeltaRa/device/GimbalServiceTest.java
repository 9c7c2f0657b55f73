/*
 * Starts GimbalService with granted location permissions, feeds it simulated GPS locations through
 * ShadowLocationManager, and records every location delivered to an f listener added to
 * g.getInstance(). A recent location with 20 m accuracy must arrive, while one with 451 m accuracy
 * and one dated a minute before the start must not. After destroy, the service must leave no
 * location update listeners, and a later updateLocation call leaves the count at 1.
 */
package com.MeltaRa.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.gimbal.android.f;
import com.gimbal.android.g;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GimbalServiceTest {

    /**
     * Builds a GPS location at longitude 2.0; the latitude differs per call so the test can tell
     * which one arrived.
     */
    private static Location fix(double lat, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(2.0);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void feedsFreshFinePassiveFixesToThePlaceManagerUntilStopped() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLm = shadowOf(locationManager);

        final List<Location> told = new ArrayList<Location>();
        f placeListener = new f() {
            @Override
            public void onLocationDetected(Location location) {
                told.add(location);
            }
        };
        g.getInstance().addListener(placeListener);

        ServiceController<GimbalService> controller = Robolectric.buildService(GimbalService.class).create().startCommand(0, 1);
        // Times are offsets from now: +1000 and +2000 ms are newer than the start, and -60000 is a
        // minute older.
        long now = System.currentTimeMillis();

        shadowLm.simulateLocation(fix(10.0, 20f, now + 1000));
        ShadowLooper.idleMainLooper();
        assertEquals(1, told.size());
        assertEquals(10.0, told.get(0).getLatitude(), 0.0);

        shadowLm.simulateLocation(fix(11.0, 451f, now + 2000));
        shadowLm.simulateLocation(fix(12.0, 5f, now - 60000));
        ShadowLooper.idleMainLooper();
        // Neither the 451 m location nor the minute-old one may be passed on, so the count stays
        // 1.
        assertEquals(1, told.size());

        controller.destroy();
        assertTrue(shadowLm.getLocationUpdateListeners().isEmpty());
        g.getInstance().updateLocation(13.0, 2.0, 5f, now + 3000);
        assertEquals(1, told.size());
        // Unregisters the recorder once the checks are done.
        g.getInstance().removeListener(placeListener);
    }
}
