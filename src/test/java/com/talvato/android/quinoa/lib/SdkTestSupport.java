package com.talvato.android.quinoa.lib;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadService;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatus;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import standin.SdkConfigService;
import standin.SdkNotificationEventService;
import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the SDK's process-wide state back to a fresh app for each test, as a device of the given
 * API level with location granted.
 */
final class SdkTestSupport {

    private SdkTestSupport() {
    }

    static Application freshApp(int sdkInt) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        // Pending intents of earlier tests would count as work already scheduled.
        ShadowPendingIntent.reset();
        Application app = RuntimeEnvironment.getApplication();
        Sense360Internal.init(app);
        ReflectionHelpers.setField(GeneralEventLogger.INSTANCE, "context", null);
        ReflectionHelpers.setField(GeneralEventLogger.INSTANCE, "quinoaContext", null);
        ReflectionHelpers.setStaticField(VisitDetectorBuilder.class, "visitDetector", null);
        ConfigProvider.INSTANCE.refreshConfig();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    /** A started SDK with a user id and this config (none when null). */
    static Application startedApp(int sdkInt, SensorConfigSettings config) throws IOException {
        Application app = freshApp(sdkInt);
        QuinoaContext quinoaContext = new QuinoaContext(app);
        new SdkManager(quinoaContext).setSdkStarted(true);
        new UserDataManager(quinoaContext).saveUserId("user-7");
        if (config != null) {
            saveConfig(app, config);
        }
        return app;
    }

    /** Saves a config as a download would and has the provider read it. */
    static void saveConfig(Application app, SensorConfigSettings settings) throws IOException {
        File file = ConfigDownloadService.getConfigFilePath(new QuinoaContext(app));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new Gson().toJson(new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_SUCCESS, settings, true))
                    .getBytes(StandardCharsets.UTF_8));
        }
        ConfigProvider.INSTANCE.refreshConfig();
    }

    /** Waits (up to 10 s, running the main thread's tasks) until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs the Play-services task with this tag as its alarm would, and waits until it is done. */
    static <T extends Service> T runTask(Application app, Class<T> serviceClass, String tag) throws Exception {
        Intent[] taskIntent = new Intent[1];
        await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                if (tag.equals(intent.getStringExtra("tag"))) {
                    taskIntent[0] = intent;
                }
            }
            return taskIntent[0] != null;
        });
        T service = Robolectric.buildService(serviceClass, taskIntent[0]).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** The stand-in server, its SDK services' records cleared; the SDK's fixed host reaches it through the proxy settings. */
    static void startStandIn() {
        StandInServer.start();
        SdkConfigService.INSTANCE.requests.clear();
        SdkNotificationEventService.INSTANCE.events.clear();
    }
}
