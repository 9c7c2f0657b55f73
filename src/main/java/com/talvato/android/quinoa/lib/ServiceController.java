package com.talvato.android.quinoa.lib;

import android.os.Build;

/**
 * Decides whether the SDK's collection may run on this device.
 */
public class ServiceController {

    public static final int START_OK = 0;
    public static final int START_OLD_ANDROID_VERSION = 2;
    public static final int START_NO_PLAY_SERVICES = 5;
    public static final int START_NO_FINE_LOCATION_PERMISSION = 6;
    public static final int START_NO_COARSE_LOCATION_PERMISSION = 7;
    public static final int START_NO_USER_ID = 8;

    private final QuinoaContext quinoaContext;
    private final UserDataManager userDataManager;
    private final DeviceServices deviceServices;
    private final PermissionChecker permissionChecker;

    public ServiceController(QuinoaContext quinoaContext, UserDataManager userDataManager, DeviceServices deviceServices,
            PermissionChecker permissionChecker) {
        this.quinoaContext = quinoaContext;
        this.userDataManager = userDataManager;
        this.deviceServices = deviceServices;
        this.permissionChecker = permissionChecker;
    }

    /**
     * The SDK doesn't run on Android P (API 28) and later.
     */
    public static boolean isAndroidPOrLater() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isRunningOnProperAndroidVersion() {
        return Build.VERSION.SDK_INT >= BuildConfig.MIN_SUPPORTED_ANDROID_VERSION;
    }

    /**
     * 0 when collection may start, else the first reason it may not: 2 old Android version, 8 no
     * user id, 5 no Play services, 7 no location permission at all, 6 fine location not granted (fine
     * location alone is enough: it gives coarse-level access too).
     */
    public int canStartService() {
        if (!isRunningOnProperAndroidVersion()) {
            return START_OLD_ANDROID_VERSION;
        }
        if (!userDataManager.hasUserId()) {
            return START_NO_USER_ID;
        }
        if (!deviceServices.isGooglePlayServicesAvailable()) {
            return START_NO_PLAY_SERVICES;
        }
        boolean fine = permissionChecker.isFineLocationGranted(quinoaContext.getContext());
        if (!fine && !permissionChecker.isCoarseLocationGranted(quinoaContext.getContext())) {
            return START_NO_COARSE_LOCATION_PERMISSION;
        }
        if (!fine) {
            return START_NO_FINE_LOCATION_PERMISSION;
        }
        return START_OK;
    }
}
