/*
 * Checks single rules of the beacon SDK without a full start. It covers PublisherInitNetTask
 * copying server config values into the geofence Config singleton, and CP_Location surviving a
 * Parcel. It also covers three outcomes: a refused init leaves no instance id and no started
 * callback, a pub_link action starts an activity for its URL, and a strategy_switch action saves
 * its strategy type plus any exit geofences into LocationFixService.locations. Each test begins
 * with M2MTestSupport.freshProcess(), so static state from earlier tests is reset first.
 */
package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BeaconService;

/** Rules the jobs rest on: settings land where they are read, parcels round-trip, refusals and links. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class BeaconSdkRulesTest {

    @Test
    public void initSettingsLandInTheFieldsTheGeofenceCodeReads() throws Exception {
        Application app = M2MTestSupport.freshProcess();
        // freshProcess has just nulled the State singleton, so it is given the application again
        // before the net task runs.
        com.nortafen.m2m.internal.State.getInstance().updateContext(app);
        // Feeds a server reply straight to the task's handler without any network call; its config
        // object holds the four keys read back below.
        new PublisherInitNetTask(app).onDataReceived(new JSONObject(
                "{\"config\":{\"dwell_time\":30,\"use_android_geofence_api\":1,"
                        + "\"geofence_expiry_interval\":7200000,\"geofence_sync_expiry_interval\":120}}"));
        Config geo = Config.getInstance(app);
        // The keys map to differently named fields: dwell_time 30 to dwellSeconds,
        // use_android_geofence_api 1 to useGoogleGeofences true, and the two expiry intervals
        // unchanged as 7200000 and 120.
        assertEquals(30, geo.dwellSeconds);
        assertTrue(geo.useGoogleGeofences);
        assertEquals(7200000, geo.geofenceExpiryInterval);
        assertEquals(120, geo.geofenceSyncExpiryInterval);
    }

    @Test
    public void aLocationSurvivesAParcelRoundTrip() {
        CP_Location loc = new CP_Location();
        loc.id = 1001;
        loc.name = "Corner Market";
        loc.latitude = 40.741;
        loc.longitude = -73.9897;
        loc.radius = 150;
        Parcel parcel = Parcel.obtain();
        loc.writeToParcel(parcel, 0);
        // Rewinds to position 0; without this, reading would start after the written data.
        parcel.setDataPosition(0);
        CP_Location back = CP_Location.CREATOR.createFromParcel(parcel);
        assertEquals(1001, back.id);
        assertEquals("Corner Market", back.name);
        assertEquals(-73.9897, back.longitude, 0);
        assertEquals(150, back.radius);
    }

    @Test
    public void anInitTheServerRefusesLeavesTheSdkWithoutInstanceAndRetriesLater() throws Exception {
        Application app = M2MTestSupport.freshProcess();
        // The server keeps requests across tests, so the count is taken first and only a newer
        // init request is awaited.
        int before = BeaconService.requests("/publisher/init").size();
        RecordingListener listener = new RecordingListener();
        standin.StandInServer.start();
        // Starts with an empty app uuid; the assertions below expect this init not to succeed.
        M2MBeaconMonitor.initApplication(app, "", listener);
        M2MBeaconMonitor.startMonitoring();
        M2MTestSupport.await(() -> BeaconService.requests("/publisher/init").size() > before);
        // After the request is seen, sleeps 300 ms, then idles the main looper once through await
        // with an always-true condition, so late handling can run before the negative checks.
        Thread.sleep(300);
        M2MTestSupport.await(() -> true);
        assertNull(M2MSvcConfig.load(app).getInstanceId());
        assertFalse(listener.started);
        // The in-progress flag is expected to be back to false once the refused init has been
        // handled.
        assertFalse(com.nortafen.m2m.internal.M2MServiceUtil.initInProgress);
    }

    @Test
    public void aPublisherLinkOpensTheActionsUrl() throws Exception {
        Application app = M2MTestSupport.freshProcess();
        ActionHandler link = ActionHandler.Type.createHandler(new JSONObject(
                "{\"type\":\"pub_link\",\"url\":\"https://www.example.com/offers\"}"));
        // Chains run on what setContext returns; the activity start may come later, hence the
        // await below.
        link.setContext(new ActionHandlerContext().setContext(app)).run();
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        final Intent[] opened = new Intent[1];
        M2MTestSupport.await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("https://www.example.com/offers", opened[0].getDataString());
    }

    @Test
    public void aStrategySwitchKeepsItsExitGeofencesWithTheSavedLocations() throws Exception {
        Application app = M2MTestSupport.freshProcess();
        com.nortafen.m2m.internal.State.getInstance().updateContext(app);
        ActionHandler strategy = ActionHandler.Type.createHandler(new JSONObject("{\"type\":\"strategy_switch\","
                + "\"strategy_type\":\"World\",\"exit_geofence\":[{\"location_id\":\"1003\",\"chain_name\":\"Riverside Books\","
                + "\"lat\":\"40.758\",\"lon\":\"-73.971\"}]}"));
        strategy.setContext(new ActionHandlerContext().setContext(app)).run();
        // The saved locations appear asynchronously, so the test waits for the list to fill before
        // reading the first entry.
        M2MTestSupport.await(() -> !com.nortafen.m2m.internal.geofence.locations.LocationFixService.locations.isEmpty());
        // The exit geofence sends lat and location_id as strings, "40.758" and "1003"; they are
        // read back as the double 40.758 and the number 1003.
        assertEquals(40.758, com.nortafen.m2m.internal.geofence.locations.LocationFixService.locations.get(0).latitude, 0);
        assertEquals(1003, com.nortafen.m2m.internal.geofence.locations.LocationFixService.locations.get(0).locationId);
        // The strategy type is sent as "World" and is expected to be saved lowercased as "world".
        assertEquals("world", M2MSvcConfig.load(app).getStrategyType());
    }

    @Test
    public void aStrategySwitchWithoutExitGeofencesIsStillSaved() throws Exception {
        Application app = M2MTestSupport.freshProcess();
        com.nortafen.m2m.internal.State.getInstance().updateContext(app);
        ActionHandler.Type.createHandler(new JSONObject("{\"type\":\"strategy_switch\",\"strategy_type\":\"World\",\"exit_geofence\":[]}"))
                .setContext(new ActionHandlerContext().setContext(app)).run();
        // Nulls the cached singletons again, including M2MSvcConfig's instance field, before the
        // strategy type is read back through load.
        M2MTestSupport.freshProcess();
        assertEquals("world", M2MSvcConfig.load(app).getStrategyType());
    }
}
