/*
 * Gathers device and app settings to start a publisher session, and answers two capability checks
 * for the host. The static init reads the advertising id, loads the stored service config and
 * copies its flags onto a PublisherInitNetTask that it runs synchronously on the calling thread;
 * the instance methods use the Context passed to the constructor.
 */
package com.nortafen.m2m.internal;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeaconManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class M2MUtil {

    Context context = null;

    public M2MUtil(Context context) {
        this.context = context;
    }

    /**
     * Reads the device id, then sends /publisher/init with the stored app settings. Runs on the
     * caller's (background) thread.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        M2MServiceUtil.fetchAdvertisingId(appContext);
        M2MSvcConfig config = M2MSvcConfig.load(appContext);
        PublisherInitNetTask task = new PublisherInitNetTask(appContext);
        task.appUuid = config.getApplicationUuid();
        task.pubUid = config.getPublisherUserId();
        task.enableLocalPush = config.isOptedInForPush();
        task.stopped = config.isStopped();
        task.demoMode = config.isDemoModeOn();
        task.geofencingEnabled = config.isOptedInForGeofencing();
        task.run();
    }

    /**
     * Returns Boolean true or false from the beacon manager's availability check, or the caught
     * Exception itself, so callers must check the type of the result before using it.
     */
    public Object checkBeaconSupport() {
        try {
            IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(context);
            if (! iBeaconManager.checkAvailability()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Calls areNotificationsEnabled by reflection; if the compat class has no such method,
     * notifications are assumed enabled, and access or invocation failures are rethrown as
     * unchecked exceptions.
     */
    public boolean isNotificationsEnabled() {
        NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(context);
        Method method;
        try {
            method = notificationCompat.getClass().getMethod("areNotificationsEnabled");
            return (Boolean)(method.invoke(notificationCompat));
        } catch (NoSuchMethodException e) {
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
