/*
 * Tests of Sense360.start and what follows it. A start with fine location granted returns 0,
 * creates a user id, sets the started flag and starts CollectorService, which then starts
 * ContinuousEventsService and schedules download tasks, a receiver alarm and the heartbeat job.
 * ACTION_FORCE_STOP cancels all but one oneoff task. A start without fine location returns 6, and
 * a forced start after the permission is revoked leads, through PermissionRevokedReceiver, to a
 * stopped SDK. At API level 35 the collector itself stops the SDK. ConfigDownloadTest reuses
 * runCollector.
 */
package com.talvato.android.quinoa.lib;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.heartbeat.HeartbeatJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SenseStartTest {

    @Test
    public void startMakesUserIdAndCollectorSchedulesWorkAndStartsCollection() throws Exception {
        Application app = SdkTestSupport.freshApp(27);
        // as the app's first launch leaves it: fine location granted, coarse not asked for
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        assertEquals(0, Sense360.start(app, false));

        QuinoaContext quinoaContext = new QuinoaContext(app);
        assertTrue(new UserDataManager(quinoaContext).hasUserId());
        assertTrue(new SdkManager(quinoaContext).isSdkStarted());
        // The first service started is the collector, and it is run by hand below.
        Intent collectorIntent = shadowOf(app).getNextStartedService();
        assertEquals(CollectorService.class.getName(), collectorIntent.getComponent().getClassName());

        runCollector(collectorIntent);

        Intent continuous = shadowOf(app).getNextStartedService();
        assertEquals(ContinuousEventsService.class.getName(), continuous.getComponent().getClassName());
        assertEquals(ContinuousEventsService.ACTION_START, continuous.getAction());
        List<String> scheduled = scheduledComponents(app);
        // The list is passed as the failure message, so a missing entry prints everything that was
        // scheduled.
        assertTrue(scheduled.toString(), scheduled.contains("ConfigDownloadService"));
        assertTrue(scheduled.contains("ConfigDownloadService.oneoff"));
        // This entry is an alarm named by its receiver, not by a task tag.
        assertTrue(scheduled.contains("UserIdGuardReceiver"));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(HeartbeatJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The server switches the SDK off: everything scheduled is cancelled but the daily check of
        // the SDK's state.
        new RestartReceiver().onReceive(app, new Intent(RestartReceiver.ACTION_FORCE_STOP));
        assertFalse(new SdkManager(quinoaContext).isSdkStarted());
        // Exactly one oneoff task survives the force stop.
        assertEquals("[LogDeviceInfoAndCheckSdkState.oneoff]", scheduledComponents(app).toString());
        // The heartbeat job is cancelled too.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void startWithoutLocationPermissionReportsCodeAndForcedStartRevokes() throws Exception {
        Application app = SdkTestSupport.freshApp(27);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertEquals(6, Sense360.start(app, false));
        assertFalse(new SdkManager(new QuinoaContext(app)).isSdkStarted());

        // A forced restart of a started SDK whose permission was taken away stops it.
        new SdkManager(new QuinoaContext(app)).setSdkStarted(true);
        new RestartReceiver().onReceive(app, new Intent(RestartReceiver.ACTION_FORCE_START));
        Intent collectorIntent = shadowOf(app).getNextStartedService();
        // Other started services are skipped until CollectorService. If it never started,
        // collectorIntent becomes null and the loop throws.
        while (!CollectorService.class.getName().equals(collectorIntent.getComponent().getClassName())) {
            collectorIntent = shadowOf(app).getNextStartedService();
        }
        runCollector(collectorIntent);
        // The collector's revoke broadcast is the most recent one.
        Intent revoked = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(PermissionRevokedReceiver.class.getName(), revoked.getComponent().getClassName());
        // The broadcast is delivered to the receiver by hand, which then clears the started flag.
        new PermissionRevokedReceiver().onReceive(app, revoked);
        assertFalse(new SdkManager(new QuinoaContext(app)).isSdkStarted());
    }

    @Test
    public void onAndroidPTheCollectorStopsTheSdk() throws Exception {
        Application app = SdkTestSupport.freshApp(35);

        assertEquals(0, Sense360.start(app, false));
        // No looper is idled here, so the SDK is stopped during create and startCommand.
        Robolectric.buildService(CollectorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        assertFalse(new SdkManager(new QuinoaContext(app)).isSdkStarted());
    }

    /**
     * The service looper is idled so that work the collector posts to its own thread runs before
     * this returns.
     */
    static void runCollector(Intent intent) throws Exception {
        ServiceController<CollectorService> controller = Robolectric.buildService(CollectorService.class, intent).create();
        CollectorService service = controller.get();
        controller.startCommand(0, 1);
        shadowOf(service.getServiceLooper()).idle();
        assertNotNull(service);
    }

    /**
     * Names come from the alarms' saved intents. A task is named by its tag, and an alarm by its
     * receiver's class name with everything up to the last dot removed, so ".UserIdGuardReceiver"
     * becomes "UserIdGuardReceiver".
     */
    static List<String> scheduledComponents(Application app) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<String> names = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // A Play-services task is named by its tag, an alarm by its receiver.
            names.add(intent.hasExtra("tag") ? intent.getStringExtra("tag") : intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return names;
    }
}
