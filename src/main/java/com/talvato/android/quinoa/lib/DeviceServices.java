package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.b.a_2;
import com.google.android.gms.common.c_2;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.battery.BatteryLevelQueryableComponent;

import java.util.UUID;

/**
 * Convenience class for checking the status of device services like the availability of Wifi, GPS,
 * Location services and Android compatible Google Play Services.
 */
public class DeviceServices {
    private static final Tracer TRACER = new Tracer("DeviceServices");

    private static final float ONE_HUNDRED_PERCENT = 100f;

    private QuinoaContext quinoaContext;

    public DeviceServices(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * Returns whether the device has Wifi enabled
     */
    public boolean isWifiEnabled() {
        // Any failure, including a missing Wi-Fi manager, reports Wi-Fi as disabled.
        boolean result = false;
        try {
            result = quinoaContext.getWifiManager().isWifiEnabled();
        } catch (Exception ex) {
            TRACER.traceWarning("Error retrieving Wifi enabled status", ex);
        }
        return result;
    }

    /**
     * Returns whether the device has an active Wifi network connected
     */
    public boolean isWifiConnected() {
        boolean result = false;
        try {
            ConnectivityManager connManager = quinoaContext.getConnectivityManager();
            if (connManager != null) {
                NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // A null NetworkInfo throws inside the try and ends in the generic catch, giving
                // false.
                result = wifiNetworkInfo.isConnected();
            }
        } catch (SecurityException exception) {
            // A missing permission reports Wi-Fi as connected rather than disconnected.
            TRACER.trace("ACCESS_NETWORK_STATE permission is missing in AndroidManifest.xml");
            result = true;
        } catch (Exception ex) {
            TRACER.trace("Error retrieving Wifi status");
        }
        return result;
    }

    /**
     * Returns whether the device is connected to an Wifi Access Point
     */
    public boolean isWifiConnectedToAp() {
        // if no active network exists, a null will be returned
        boolean result = true;
        try {
            NetworkInfo networkInfo = quinoaContext.getConnectivityManager().getActiveNetworkInfo();
            // Only an active network of type Wi-Fi keeps the result true; any error gives false.
            if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                result = false;
            }
        } catch (Exception ex) {
            TRACER.traceWarning("Error retrieving Wifi AP status", ex);
            result = false;
        }
        return result;
    }

    /**
     * Returns whether the GPS is enabled
     */
    public boolean isGpsEnabled() {
        boolean isEnabled = false;
        try {
            isEnabled = quinoaContext.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            TRACER.traceWarning("Is Gps enabled failed", ex);
        }
        return isEnabled;
    }

    public boolean isNetworkLocationProviderEnabled() {
        boolean isEnabled = false;
        try {
            isEnabled = quinoaContext.getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            TRACER.traceWarning("Is network location enabled failed", ex);
        }
        return isEnabled;
    }

    /**
     * Returns whether location services are enabled
     */
    public boolean isLocationServicesEnabled() {
        boolean isEnabled = true;
        try {
            // LOCATION_MODE exists from API 19; older releases store enabled providers as a
            // string, where empty means none.
            if (Build.VERSION.SDK_INT >= 19) {
                int locationMode = Settings.Secure.getInt(quinoaContext.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                isEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } else {
                String locationString = Settings.Secure.getString(quinoaContext.getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                isEnabled = !TextUtils.isEmpty(locationString);
            }
        } catch (Exception ex) {
            TRACER.traceWarning("Is location services enabled failed", ex);
            // This includes a missing LOCATION_MODE setting, since getInt without a default
            // throws.
            isEnabled = false;
        }
        return isEnabled;
    }

    /**
     * Returns a unique user id, based on the id stored on the device
     */
    public String getSenseId() {
        SharedPreferences prefs = quinoaContext.getSharedPreferences("SenseUser");
        String senseId = prefs.getString("senseUserId", null);
        // A missing or empty stored id creates and persists a new random UUID.
        if (TextUtils.isEmpty(senseId)) {
            return createAndStoreNewUserId(prefs);
        } else {
            return senseId;
        }
    }

    /**
     * Generates a new unique id and stores the value
     * @return the new user id generated for this device
     */
    public String generateAndSaveSenseId() {
        // Always replaces any stored id, and the previous value is lost.
        SharedPreferences prefs = quinoaContext.getSharedPreferences("SenseUser");
        return createAndStoreNewUserId(prefs);
    }

    /**
     * Returns true if Google Play Services reports itself as available on this device
     */
    public boolean isGooglePlayServicesAvailable() {
        boolean isAvailable = false;
        try {
            int resultCode = c_2.a().a(quinoaContext.getContext());
            switch (resultCode) {
                // Only result code 0 counts as available; every other code and any failure give
                // false.
                case 0:
                    isAvailable = true;
                    break;
            }
        } catch (Exception ex) {
            TRACER.traceWarning("Is Google Play Services available failed", ex);
        } catch (NoSuchMethodError ex) {
            TRACER.traceError(new Exception(ex));
        }

        return isAvailable;
    }

    /**
     * Returns the currently installed Google Play Services version, or -1 if it is not installed
     */
    public int getGooglePlayServicesVersion() {
        int version = -1;
        try {
            // Only NameNotFoundException is caught, and the result then stays -1.
            version = quinoaContext.getContext().getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            TRACER.traceError(ex);
        }
        return version;
    }

    /**
     * Returns data for the AdvertisingId service
     */
    public a_2.a_3 getAdvertisingIdClientInfo(Context context) {
        // Returns null when the lookup throws, so callers must handle null.
        a_2.a_3 adInfo = null;
        try {
            adInfo = a_2.a(context);
        } catch (Exception ex) {
            TRACER.traceWarning("Error while getting AdvertisingIdClient.Info", ex);
        }
        return adInfo;
    }

    private String createAndStoreNewUserId(SharedPreferences prefs) {
        String newUserId = UUID.randomUUID().toString();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("senseUserId", newUserId);
        // commit writes synchronously, so the id is stored before it is returned.
        prefsEditor.commit();
        return newUserId;
    }

    /**
     * Returns whether this device is currently in Airplane mode
     */
    @SuppressWarnings("deprecation")
    public boolean isAirplaneMode() {
        int airplaneMode = 0;
        // From API 17 the setting lives in Settings.Global. A missing setting reads as 0, meaning
        // off.
        if (Build.VERSION.SDK_INT >= 17) {
            airplaneMode = Settings.Global.getInt(quinoaContext.getContext().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0);
        } else {
            airplaneMode = Settings.System.getInt(quinoaContext.getContext().getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
        }
        return airplaneMode != 0;
    }

    /**
     * Returns whether this device is currently in Battery Saving mode
     * (only Android 5.0 devices with a battery saver mode will return true, Android 4.x device will always return false)
     */
    public boolean isBatteryPowerSaving() {
        boolean batterySaverOn = false;
        // isPowerSaveMode exists from API 21, so earlier releases always report false.
        if (Build.VERSION.SDK_INT >= 21) {
            PowerManager pm = getPowerManager();
            if (pm != null) {
                batterySaverOn = pm.isPowerSaveMode();
            }
        }
        return batterySaverOn;
    }

    public float getBatteryLevel() {
        // A null receiver only reads the sticky ACTION_BATTERY_CHANGED broadcast and does not
        // register anything.
        Intent batteryIntent = quinoaContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryLevel = -1;
        // The result is a percentage: level 45 of scale 200 gives 22.5. It is -1 when either extra
        // is missing.
        if (level != -1 && scale != -1) {
            batteryLevel = (level / (float) scale) * ONE_HUNDRED_PERCENT;
        }
        return batteryLevel;
    }

    BatteryLevelQueryableComponent getBatteryLevelQueryableComponent(AppContext appContext) {
        return new BatteryLevelQueryableComponent(appContext);
    }

    PowerManager getPowerManager() {
        return (PowerManager) quinoaContext.getContext().getSystemService(Context.POWER_SERVICE);
    }
}
