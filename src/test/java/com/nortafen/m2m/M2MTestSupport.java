/*
 * Supports the SDK tests. freshProcess nulls or resets the SDK's static singletons and flags by
 * reflection and declares Bluetooth LE on the device. startSdk starts the SDK the way the app does
 * and waits for its started callback. The service helpers drain the application's queue of started
 * services. await drives the main looper while polling a condition, so posted work runs before the
 * tests assert.
 */
package com.nortafen.m2m;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Puts the SDK's process-wide singletons back to a fresh process and gives the device Bluetooth LE.
 */
final class M2MTestSupport {
    private M2MTestSupport() {
    }

    static Application freshProcess() throws Exception {
        // Field names must match the SDK's static fields exactly; a renamed field makes
        // getDeclaredField throw NoSuchFieldException and fails every test that calls this.
        clear("com.nortafen.m2m.M2MBeaconMonitor", "appContext");
        clear("com.nortafen.m2m.internal.data.M2MSvcConfig", "instance");
        clear("com.nortafen.m2m.internal.geofence.Config", "instance");
        clear("com.nortafen.m2m.internal.State", "instance");
        clear("com.nortafen.m2m.internal.M2MWebView", "instance");
        clear("com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeaconManager", "instance");
        clear("com.nortafen.m2m.internal.M2MServiceUtil", "listenerRef");
        clear("com.nortafen.m2m.internal.M2MServiceUtil", "lifecycleCallbacks");
        set("com.nortafen.m2m.internal.M2MServiceUtil", "initInProgress", false);
        clear("com.nortafen.m2m.internal.geofence.locations.LocationFixService", "googleApiClient");
        clear("com.nortafen.m2m.internal.geofence.locations.LocationFixService", "locationNotifier");
        clear("com.nortafen.m2m.internal.geofence.locations.LocationFixService", "pendingIntent");
        set("com.nortafen.m2m.internal.geofence.locations.LocationFixService", "registered", false);
        // These two collections are emptied in place rather than nulled, because the tests read
        // them directly.
        com.nortafen.m2m.internal.geofence.locations.LocationFixService.locations.clear();
        com.nortafen.m2m.internal.geofence.locations.LocationFixService.geofences.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Declares the Bluetooth LE feature on the package manager for every test that starts from
        // here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return app;
    }

    /** The SDK started the way the app starts it, with its init answered by the stand-in server. */
    static RecordingListener startSdk(Application app, String appUuid) throws Exception {
        // The server, the fine-location permission and the enabled Bluetooth adapter are all set
        // up before initApplication and startMonitoring run.
        standin.StandInServer.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final RecordingListener listener = new RecordingListener();
        M2MBeaconMonitor.initApplication(app, appUuid, listener);
        M2MBeaconMonitor.startMonitoring();
        // Blocks until onStartM2MService has been called, up to await's 10 s limit; if the start
        // never comes, this throws AssertionError.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.started;
            }
        });
        return listener;
    }

    /** The services started since the last call, in order. */
    static java.util.List<android.content.Intent> startedServices(Application app) {
        java.util.List<android.content.Intent> list = new java.util.ArrayList<android.content.Intent>();
        // getNextStartedService removes each intent it returns, so the loop ends at null and a
        // later call sees only newer starts.
        for (android.content.Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            list.add(i);
        }
        return list;
    }

    static android.content.Intent startedService(Application app, Class<?> service) {
        // Drains the whole queue even when an early intent matches, so starts that don't match are
        // no longer available to later lookups; intents without a component are skipped.
        for (android.content.Intent i : startedServices(app)) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Works only on static fields, because set passes null as the target object.
     */
    private static void clear(String className, String field) throws Exception {
        set(className, field, null);
    }

    private static void set(String className, String field, Object value) throws Exception {
        // Looks the field up by name on the loaded class; setAccessible lets private fields be
        // written.
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10000 ms; with 20 ms sleeps between checks, that allows about 500 polls
        // before AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Idles once more after the condition holds, so work posted in the last round also runs;
        // await with an always-true condition does only this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
