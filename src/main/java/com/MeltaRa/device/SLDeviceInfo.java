/*
 * Gathers a snapshot of device, OS, locale, network and SIM properties into a string map keyed by
 * the SL_ constants, and hands out copies of that map. The constructor runs every init step once,
 * in a fixed order. Each step adds keys only when its value is present, and most steps swallow
 * exceptions, so a failing probe just leaves its keys out. The advertising ID arrives later
 * through the play-services listener callback. That callback stores the ID under the map's lock
 * and then posts a one-time registration to the main thread.
 */
package com.MeltaRa.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.MeltaRa.history.RegistrationManager;
import com.MeltaRa.manager.SLAccountManager;
import com.google.android.gms.internal.fy;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SLDeviceInfo 
    implements PlayServicesManager.SLPlayServicesListener 
{
    private static Logger LOGGER = LoggerFactory.getLogger(SLDeviceInfo.class);

    public static final String SL_USER_AGENT = "User-Agent";

    /**
     * Keys of the info map; each init step writes under its own keys, and a key is absent when its
     * value could not be read.
     */
    public static final String SL_ANDROID_ID = "sl_android_id";
    public static final String SL_EMAIL_ADDRESS = "sl_email_address";
    public static final String SL_PHONE_NUMBER = "sl_phone_number";
    public static final String SL_TIME_ZONE = "sl_time_zone";
    public static final String SL_CURRENT_CARRIER_NAME = "sl_current_carrier_name";
    public static final String SL_NETWORK_TYPE = "sl_network_type";
    public static final String SL_CURRENT_IMSI_MCC = "sl_current_imsi_mcc";
    public static final String SL_CURRENT_IMSI_MNC = "sl_current_imsi_mnc";
    public static final String SL_STATIC_IMSI_MCC = "sl_static_imsi_mcc";
    public static final String SL_STATIC_IMSI_MNC = "sl_static_imsi_mnc";
    public static final String SL_DEVICE_NAME = "sl_device_name";
    public static final String SL_MODEL = "sl_model";
    public static final String SL_BUILD_TYPE = "sl_build_type";
    public static final String SL_OS_VERSION = "sl_os_version";
    public static final String SL_MANUFACTURER = "sl_manufacturer";
    public static final String SL_SYSTEM_LOCALE_COUNTRY = "sl_system_locale_country";
    public static final String SL_SYSTEM_LOCALE_LANGUAGE = "sl_system_locale_language";
    public static final String SL_SCREEN_WIDTH = "sl_screen_width";
    public static final String SL_SCREEN_HEIGHT = "sl_screen_height";
    public static final String SL_WIFI_ENABLE = "sl_wifi_enable";
    public static final String SL_GOOGLE_ADVERTISING_ID = "sl_google_advertising_id";
    public static final String SL_GOOGLE_ADVERTISING_ID_OPT_OUT = "sl_google_advertising_id_opt_out";

    /**
     * Shared info table; the advertising-ID callback and getInfoTable both lock on this map
     * itself.
     */
    private HashMap<String, String> values = new HashMap<String, String>();
    /**
     * Static, so this registration guard is shared by every instance in the process, not kept per
     * object.
     */
    private static boolean registered = false;

    private RegistrationManager mRegistrationManager;
    private SLAccountManager mAccountManager;
    private Context mContext;

    /**
     * Fills the table during construction, so every value except the advertising ID is read once
     * here and never refreshed. mContext is assigned before init because the init steps reach
     * system services through it.
     */
    @Inject
    public SLDeviceInfo(Context context) {
        context.getResources();
        mAccountManager = new SLAccountManager(context);
        mRegistrationManager = new RegistrationManager();

        this.mContext = context;
        
        init();
    }
    
    /**
     * Returns a copy made under the map's lock, so callers can iterate or change it without
     * touching the internal map or racing the advertising-ID callback.
     */
    public Map<String, String> getInfoTable() {
        synchronized (values) {
            return new HashMap<String, String>(values);
        }
    }

    /**
     * The steps are independent; one that fails or finds nothing adds no keys and does not stop
     * the later steps.
     */
    private void init() {
        initUserAgentString();
        initScreenParameter();
        initOSInfo();
        initLocale();
        initSIMInfo();
        initWifiStatus();
        initTimeZone();
        initAndroidID();
    }

    private void initUserAgentString() {
        final String[] uaStr = {""};
        // The runnable given to fy.a builds a WebView and writes its user agent into the
        // one-element array. The array is checked right after fy.a returns, so the value is stored
        // only if the runnable has run by then.
        fy.a(new Runnable() {
            @Override
            public void run() {
                uaStr[0] = new WebView(mContext).getSettings().getUserAgentString();
            }
        });
        if (uaStr[0] != null && uaStr[0].length() > 0) values.put(SL_USER_AGENT, uaStr[0]);
    }

    private void initScreenParameter() {
        try {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // If the window service or display lookup throws, neither size key is stored.
            values.put(SL_SCREEN_WIDTH, Integer.toString(display.getWidth()));
            values.put(SL_SCREEN_HEIGHT, Integer.toString(display.getHeight()));
        }
        catch (Exception e) {
        }
    }

    private void initOSInfo() {
        try {
            if (Build.DEVICE != null && Build.DEVICE.length() > 0) values.put(SL_DEVICE_NAME, Build.DEVICE);

            if (Build.MODEL != null && Build.MODEL.length() > 0) values.put(SL_MODEL, Build.MODEL);

            if (Build.TYPE != null && Build.TYPE.length() > 0) values.put(SL_BUILD_TYPE,  Build.TYPE);

            if (Build.VERSION.RELEASE != null && Build.VERSION.RELEASE.length() > 0) values.put(SL_OS_VERSION, Build.VERSION.RELEASE);

            // Read by reflection; it runs after the other Build fields, so a failed lookup here
            // loses only the manufacturer key.
            String manufacturer = (String) Build.class.getField("MANUFACTURER").get(null);
            if (manufacturer != null && manufacturer.length() > 0) values.put(SL_MANUFACTURER, manufacturer);
        }
        catch (Exception e) {
        }
    }

    private void initLocale() {
        // Country and language come from the JVM default locale, not from the context; the null
        // check only gates the whole step.
        if (mContext != null) {
            String locale = Locale.getDefault().getCountry();
            if (locale != null && locale.length() > 0) {
                values.put(SL_SYSTEM_LOCALE_COUNTRY, locale);
            }

            String language = Locale.getDefault().getLanguage();
            if (language != null && language.length() > 0) {
                values.put(SL_SYSTEM_LOCALE_LANGUAGE, language);
            }
        }
    }

    private void initSIMInfo() {
        try {
            TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            String carrierName = manager.getNetworkOperatorName();
            if (carrierName != null && carrierName.length() > 0) values.put(SL_CURRENT_CARRIER_NAME, carrierName);

            // The operator code is split after three characters: "310260" gives MCC "310" and MNC
            // "260", and "23415" gives "234" and "15". Codes shorter than five characters are
            // skipped.
            String str = manager.getNetworkOperator();
            if (str != null && str.length() >= 5) {
                String MCC = str.substring(0, 3);
                String MNC = str.substring(3);
                values.put(SL_CURRENT_IMSI_MCC, MCC);
                values.put(SL_CURRENT_IMSI_MNC, MNC);
            }

            // Same split for the SIM's operator code, stored under the static keys so it stays
            // apart from the current-network keys.
            str = manager.getSimOperator();
            if (str != null && str.length() >= 5) {
                String MCC = str.substring(0, 3);
                String MNC = str.substring(3);
                values.put(SL_STATIC_IMSI_MCC, MCC);
                values.put(SL_STATIC_IMSI_MNC, MNC);
            }

            // Network types other than the three mapped below become an empty string, which is not
            // stored.
            String netWorkTypeStr = convertNetTypeToStr(manager.getNetworkType());
            if (netWorkTypeStr != null && netWorkTypeStr.length() > 0) values.put(SL_NETWORK_TYPE, netWorkTypeStr);
        }
        catch (Exception e) {
        }
    }

    /**
     * Maps only GPRS, EDGE and UMTS; any other type constant, including unknown, returns an empty
     * string.
     */
    private String convertNetTypeToStr(int type) {
        String ret = "";
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                ret = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                ret = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                ret = "UMTS";
                break;
        }
        return ret;
    }

    private void initWifiStatus() {
        try {
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Stores "true" or "false". If no Wi-Fi network info is returned, the resulting
            // NullPointerException is caught and the key is left out.
            values.put(SL_WIFI_ENABLE, Boolean.toString(info.isConnected()));
        }
        catch (Exception e){
        }
    }

    private void initTimeZone() {
        try {
            TimeZone tz = TimeZone.getDefault();
            values.put(SL_TIME_ZONE, tz.getID());
        }
        catch (Exception e) {
        }
    }

    private void initAndroidID() {
       try {
           // Only a null ID is skipped; an empty string would still be stored.
           String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
           if (androidId != null)
               values.put(SL_ANDROID_ID, androidId);
       }
       catch (Exception e) {
       }
    }
    
    private void initAccountsAndPhoneNumber() {
        String email = mAccountManager.getEmailAddress();
        
        if (email != null)
            values.put(SL_EMAIL_ADDRESS, email);
        
        String phoneNumber = mAccountManager.getPhoneNumber();
        
        if (phoneNumber != null)
            values.put(SL_PHONE_NUMBER, phoneNumber);
    }

    /**
     * <p>Stores the advertising id and registers it on the main thread.</p>
     * @param advertisingId AdvertisingId
     * @param isAdTrackingLtd whether limit ad tracking is enabled
     */
    @Override
    public void onUpdatedAdvertisingId(String advertisingId, boolean isAdTrackingLtd) {
        LOGGER.info("onUpdatedAdvertisingId");
        // Concatenation turns a null ID into the text "null", so both keys are present after this
        // callback; the flag is stored as "true" or "false".
        synchronized (values) {
            values.put(SL_GOOGLE_ADVERTISING_ID, "" + advertisingId);
            values.put(SL_GOOGLE_ADVERTISING_ID_OPT_OUT, "" + isAdTrackingLtd);
        }

        LOGGER.info("advertisingId: " + advertisingId);
        LOGGER.info("isLimitAdTrackingEnabled: " + isAdTrackingLtd);

        // Registration is posted to the main looper, so every registerAdId call, including its
        // check-then-set of registered, runs on that one thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                registerAdId();
            }
        });
    }

    private void registerAdId() {
        // Registers at most once per process, however many times the ID is updated.
        if (!registered) {
            mRegistrationManager.register(mContext);
            registered = true;
        }
    }

    /**
     * Returns null until the advertising-ID callback has stored a value.
     */
    public String getGoogleAdvertisingId() {
        return values.get(SL_GOOGLE_ADVERTISING_ID);
    }
}
