/*
 * Wraps one Android Context and gives the SDK what it reaches through it: package info, shared
 * preferences, event-file folders, system services, intents, pending intents and receiver
 * registration. Each getter asks the wrapped context afresh, and nothing is cached, so instances
 * are cheap to make. RestartReceiver, SenseJobService, Sense360Internal and Tracer each build a
 * new one around the application context when they need it.
 */
package com.talvato.android.quinoa.lib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.f;
import com.google.android.gms.gcm.b_2;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.events.EventItemTypes;

import java.io.File;
import java.util.Locale;

/**
 * The SDK's view of the host app's context: preferences, files, system services and intents.
 */
public class QuinoaContext {

    /**
     * Parent folder, under the app's private files directory, that holds one subfolder per event
     * type.
     */
    static final String EVENTS_DIRECTORY = "sense360_events";

    private final Context context;

    public QuinoaContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return context.getPackageName();
    }

    /**
     * The host app's version name, or "" when it can't be read.
     */
    public String getAppVersion() {
        PackageInfo packageInfo = getPackageInfo();
        // A package with no versionName also maps to "", so this never returns null.
        return packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "";
    }

    /**
     * Null when the host app's package can't be read.
     */
    public PackageInfo getPackageInfo() {
        try {
            // Flags 0 asks only for the basic package info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers such as getAppVersion must handle this null.
            return null;
        }
    }

    public SharedPreferences getSharedPreferences(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    public SharedPreferences getMultiProcessSharedPreferences(String name) {
        // MODE_MULTI_PROCESS makes the file on disk be checked again when fetched. Values written
        // by another process of the app are then seen, which SdkManager's and
        // ScheduledServiceManager's stores rely on.
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    @SuppressWarnings("deprecation")
    public SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getFilesDirectoryPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The folder the event files of this type are written to; made when missing.
     */
    public File getEventDirectory(EventItemTypes eventItemType) {
        // The enum name is lowercased with Locale.US, so the folder name doesn't change with the
        // device language. A type named FOO_BAR maps to <files>/sense360_events/foo_bar.
        File directory = new File(new File(context.getFilesDir(), EVENTS_DIRECTORY), eventItemType.name().toLowerCase(Locale.US));
        // The result of mkdirs is ignored. It is false both when the folder already exists and
        // when it could not be made, so writers must cope with a folder that is missing.
        directory.mkdirs();
        return directory;
    }

    public AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public b_2 getGcmNetworkManager() {
        return b_2.a(context);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationManagerCompat getNotificationManagerCompat() {
        return NotificationManagerCompat.from(context);
    }

    public WifiManager getWifiManager() {
        // The Wi-Fi service is fetched from the application context rather than the wrapped one.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public SensorHelper getSensorHelper() {
        // Makes a new SensorHelper on each call; none is shared.
        return new SensorHelper(context);
    }

    public Intent createIntent(Class<?> clazz) {
        return new Intent(context, clazz);
    }

    /**
     * An intent for this app only.
     */
    public Intent createIntent(String action) {
        // Setting the package limits delivery of the broadcast or service intent to this app.
        return new Intent(action).setPackage(context.getPackageName());
    }

    /**
     * A broadcast the sender may fill in (Play services adds its results to it).
     */
    public PendingIntent createBroadcastPendingIntent(Intent intent) {
        // Request code 0 is used on every call. Intents that match by filterEquals (action, data,
        // component and categories, but not extras) therefore share one PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras with those of the newest intent. FLAG_MUTABLE
        // lets the sender fill the intent in.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * With a null receiver, only returns the current sticky broadcast.
     */
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // From API 26 the three-argument form is called with RECEIVER_EXPORTED, which lets the
        // receiver also get broadcasts from other apps. Below that, the two-argument form is used.
        if (Build.VERSION.SDK_INT >= 26) {
            return context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
        return context.registerReceiver(receiver, intentFilter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Android throws IllegalArgumentException when the receiver is not registered.
        context.unregisterReceiver(receiver);
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    public ComponentName startService(Intent intent) {
        return context.startService(intent);
    }

    public f buildGoogleApiClient(a_2... apis) {
        return new f(context, apis);
    }
}
