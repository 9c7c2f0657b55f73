package com.nortafen.m2m;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.IBeaconConsumerService;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

/**
 * Public entry of the beacon SDK. The host app calls {@link #initApplication} with its
 * application uuid and then {@link #startMonitoring()}; both are kept in the stored config, so
 * the SDK comes back after an app upgrade.
 */
public final class M2MBeaconMonitor {

    private static Context appContext;

    private M2MBeaconMonitor() {
    }

    public static String getVersion() {
        return Constants_BuildGenerated.M2M_RELS + "." + Constants_BuildGenerated.M2M_BUILD;
    }

    /**
     * Stores the application uuid and the context; the listener, if any, must be held by the caller.
     */
    public static void initApplication(Context context, String applicationUuid) {
        initApplication(context, applicationUuid, null);
    }

    public static void initApplication(Context context, String applicationUuid, M2MListenerInterface listener) {
        appContext = context.getApplicationContext();
        State.getInstance().updateContext(appContext);
        M2MSvcConfig config = M2MSvcConfig.load(appContext);
        config.setApplicationUuid(applicationUuid);
        config.save(appContext);
        M2MServiceUtil.setListener(appContext, listener);
    }

    /**
     * Marks the SDK started and schedules its init: the server call, then beacons and locations.
     */
    public static void startMonitoring() {
        if (appContext == null) {
            throw new IllegalStateException("initApplication must be called first");
        }
        M2MSvcConfig config = M2MSvcConfig.load(appContext);
        config.setStopped(false);
        config.setDidEverStart(true);
        config.save(appContext);
        M2MServiceUtil.scheduleInit(appContext, false);
    }

    public static boolean isStarted() {
        Context c = appContext != null ? appContext : State.getInstance().getContext();
        if (c == null) {
            return false;
        }
        M2MSvcConfig config = M2MSvcConfig.load(c);
        return config.getApplicationUuid() != null && !config.isStopped();
    }

    public static boolean hasLocationPermission(Context context) {
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks in at a place; the listener hears the offers there or that none is available.
     */
    public static void checkIn(String placeId, M2MListener listener) {
        IBeaconConsumerService.checkIn(appContext, placeId, listener);
    }

    /**
     * Asks for the offers around the current location; the listener gets onAvailableOpps.
     */
    public static void getAvailableOpps(M2MListener listener) {
        IBeaconConsumerService.fetchAvailableOpps(appContext, listener);
    }
}
