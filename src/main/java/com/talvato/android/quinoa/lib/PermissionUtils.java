package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Asks Android whether this app holds a permission.
 */
public class PermissionUtils {

    public boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
