/*
 * Tests of ConfigDownloadService against SdkConfigService, which is served through StandInServer
 * and records the parameters of each request. One test makes an instant survey run with no
 * location set and checks that a request is made, that ConfigDownloadedReceiver gets a success
 * broadcast, and that a NotificationCheckerReceiver alarm is set. The other shows that scheduled
 * downloads fetch nothing until a location fix puts the device in the US. It then checks the
 * request parameters, the saved file, the values served through ConfigProvider in the caller's
 * types, the loaded notification, and the follow-up force-start and collector intents.
 */
package com.talvato.android.quinoa.lib;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.talvato.android.quinoa.lib.configuration.*;
import com.talvato.android.quinoa.lib.notifications.NotificationCheckerReceiver;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;

import standin.SdkConfigService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigDownloadTest {

    @Test
    public void instantSurveyTestRunFetchesOutsideTheUnitedStatesAndSchedulesTheChecker() throws Exception {
        // No location is set and no config is saved, so the run below fetches with the device not
        // known to be in the US.
        final Application app = SdkTestSupport.startedApp(27, null);
        SdkTestSupport.startStandIn();
        SdkConfigService configService = SdkConfigService.INSTANCE;
        Intent instantRun = new Intent(app, ConfigDownloadService.class).setAction(ConfigDownloadService.ACTION_INSTANT_RUN)
                .putExtra("extra_testing_feature", TestingFeatureType.SURVEY);

        // The service is built with the instant-run intent and started with start id 1.
        final ConfigDownloadService service = Robolectric.buildService(ConfigDownloadService.class, instantRun).create()
                .startCommand(0, 1).get();
        // The service stops itself once the download has been handled, so by then the request is
        // recorded.
        SdkTestSupport.await(() -> shadowOf(service).isStoppedBySelf());

        // The instant run marks its request with test set to "1".
        assertEquals("1", configService.requests.get(0).get("test"));
        Intent downloaded = null;
        // The last matching broadcast is kept. If there is none, downloaded stays null and the
        // next assertion throws.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && ConfigDownloadedReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                downloaded = intent;
            }
        }
        assertTrue(downloaded.getBooleanExtra(ConfigDownloadedReceiver.EXTRA_SUCCESS, false));
        // The receiver has the survey checker run in a few seconds.
        shadowOf(app.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm checker = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && NotificationCheckerReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                checker = alarm;
            }
        }
        // The checker must fire at most 5000 ms from now.
        assertTrue(checker.triggerAtTime - System.currentTimeMillis() <= 5000);
    }

    @Test
    public void configIsFetchedOnlyInTheUnitedStatesSavedAndServedInTheCallersTypes() throws Exception {
        Application app = SdkTestSupport.freshApp(27);
        SdkTestSupport.startStandIn();
        SdkConfigService configService = SdkConfigService.INSTANCE;
        // A return of 0 means the start succeeded. SenseStartTest shows 6 being returned when fine
        // location is denied.
        assertEquals(0, Sense360.start(app, false));
        // Running the collector schedules the download tasks that runTask looks for by tag.
        SenseStartTest.runCollector(shadowOf(app).getNextStartedService());

        // No location yet: the device doesn't count as in the US, so nothing is fetched.
        SdkTestSupport.runTask(app, ConfigDownloadService.class, "ConfigDownloadService.oneoff");
        // SdkConfigService records each request, so an empty list means the oneoff task made no
        // request.
        assertTrue(configService.requests.isEmpty());

        // The visit detector follows the location: a fix in New York puts the device in the US.
        Location newYork = new Location(LocationManager.GPS_PROVIDER);
        newYork.setLatitude(40.7128);
        newYork.setLongitude(-74.0060);
        newYork.setTime(System.currentTimeMillis());
        // The fix is handed to location listeners, and the idle lets them run and store the US
        // flag.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(newYork);
        shadowOf(app.getMainLooper()).idle();
        QuinoaContext quinoaContext = new QuinoaContext(app);
        assertTrue(new UserDataManager(quinoaContext).getIsInUnitedStates());

        // The periodic download, when it comes round.
        SdkTestSupport.runTask(app, ConfigDownloadService.class, "ConfigDownloadService");

        List<Map<String, String>> requests = configService.requests;
        // There is exactly one request, because the earlier oneoff run made none.
        assertEquals(1, requests.size());
        assertEquals(new UserDataManager(quinoaContext).getUserId(), requests.get(0).get("user_id"));
        assertEquals(app.getPackageName(), requests.get(0).get("app_id"));
        // Request parameters are kept as strings, so the flag is compared as the string "false".
        assertEquals("false", requests.get(0).get("sense_disabled"));
        assertTrue(ConfigDownloadService.getConfigFilePath(quinoaContext).exists());
        ConfigProvider provider = ConfigProvider.INSTANCE;
        // The id and the values below come from the config the service returned, and each one is
        // read with a default of the type the caller expects.
        assertEquals(42, provider.getConfigId());
        assertEquals(Integer.valueOf(1000), provider.getGeneralConfigValue(GeneralConfigType.EVENT_UPLOAD, "maxContinuousFileSizeKb", 1));
        assertEquals(Boolean.TRUE, provider.getGeneralConfigValue(GeneralConfigType.VISIT_DETECTOR, "debugLoggingEnabled", false));
        // Sensor values are read from the LIGHT entry of the sensor sections, here as a Long.
        assertEquals(Long.valueOf(60000L), provider.getConfigSectionValue(
                provider.getConfigSettingsStatusResult().getSensorConfigSettings().getSensorSections().get("LIGHT"), "interval", 0L));
        assertEquals("survey-2026-12", new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator()).loadNotification().getId());

        // isSdkActive goes to the restart receiver; the collector is told the config changed.
        boolean forceStartSent = false;
        // The |= sets the flag if any broadcast carried the force-start action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            forceStartSent |= RestartReceiver.ACTION_FORCE_START.equals(intent.getAction());
        }
        assertTrue(forceStartSent);
        Intent collector = shadowOf(app).getNextStartedService();
        // Other queued service starts are skipped until one carries EXTRA_CONFIG_UPDATED. Reaching
        // null means no such start was made.
        while (collector != null && !collector.hasExtra(CollectorService.EXTRA_CONFIG_UPDATED)) {
            collector = shadowOf(app).getNextStartedService();
        }
        assertFalse(collector == null);
    }
}
