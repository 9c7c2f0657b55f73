/*
 * Answers whether the SDK holds the Android permissions its parts need. Each public check goes
 * through the private isGranted, which asks PermissionUtils unless the ignorePermissions flag
 * given at construction is set. The flag is tested first, so when it is true every check returns
 * true without querying the context.
 */
package com.talvato.android.quinoa.lib;

import android.Manifest;
import android.content.Context;

/**
 * The permissions the SDK's parts need. With ignorePermissions every check passes.
 */
public class PermissionChecker {

    /**
     * Play services' activity-recognition permission string, taken from this constant rather than
     * from android.Manifest.
     */
    static final String GMS_ACTIVITY_RECOGNITION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";

    private final PermissionUtils permissionUtils;
    private final boolean ignorePermissions;

    public PermissionChecker(PermissionUtils permissionUtils, boolean ignorePermissions) {
        this.permissionUtils = permissionUtils;
        this.ignorePermissions = ignorePermissions;
    }

    public boolean isFineLocationGranted(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean isCoarseLocationGranted(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean isBluetoothGranted(Context context) {
        // Bluetooth counts as granted only when both BLUETOOTH and BLUETOOTH_ADMIN are; when the
        // first is denied, the second is not asked.
        return isGranted(context, Manifest.permission.BLUETOOTH) && isGranted(context, Manifest.permission.BLUETOOTH_ADMIN);
    }

    public boolean isActivityRecognitionGranted(Context context) {
        return isGranted(context, GMS_ACTIVITY_RECOGNITION);
    }

    private boolean isGranted(Context context, String permission) {
        return ignorePermissions || permissionUtils.isGranted(context, permission);
    }
}
