/*
 * Provides static helpers that drive the SDK's lifecycle. They sign and verify intents with an
 * HMAC over a random UUID, and they run initialisation when it is forced or its interval has
 * expired, applying the loaded configuration afterwards. initOrSkip lets only one init start at a
 * time through the shared initInProgress flag. startInit runs M2MUtil.init in the background, and
 * onInitComplete and onInitRetry clear the flag and call onInitSuccess2, which starts or stops
 * beacon scanning, schedules background work and starts location fixes. Listener events go through
 * a weak reference set by setListener, and check-in tasks get their callbacks attached before
 * being queued on the executor.
 */
package com.nortafen.m2m.internal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.ads.b.a_2;
import com.google.android.gms.common.c_2;
import com.google.android.gms.common.d_2;
import com.google.android.gms.common.e;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.M2MListener;
import com.nortafen.m2m.M2MListenerInterface;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.CheckInNetTask;
import com.nortafen.m2m.internal.network.DeviceLogEntryNetTask;
import com.nortafen.m2m.internal.network.GetCheckInLocationNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.service.MonitorState;
import com.moat.analytics.mobile.ine.MoatAnalytics;
import com.moat.analytics.mobile.ine.MoatOptions;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General utility methods for M2MService.
 */
public final class M2MServiceUtil {
    public static final String TAG = "acme." + M2MServiceUtil.class.getSimpleName();

    /**
     * Set under the class lock in initOrSkip so that only one caller at a time can start an init.
     * It is volatile so that reads outside the lock, in logging and startInit, see the latest
     * value. In the shown code only onInitComplete and onInitRetry clear it.
     */
    public static volatile boolean initInProgress = false;

    /**
     * Weak, so the SDK does not keep the app's listener alive; a listener held nowhere else may be
     * collected and then gets no events. It stays null until setListener receives a non-null
     * listener, so readers must check both the reference and get().
     */
    private static WeakReference<M2MListenerInterface> listenerRef = null;
    public static WeakReference<M2MListenerInterface> getListenerRef() {
        return listenerRef;
    }

    private static final IBeaconConsumerService.AlarmManagerSchedulerAndReceiver alarmScheduler = new IBeaconConsumerService.AlarmManagerSchedulerAndReceiver();

    /**
     * Incremented by onInitRetry; reset to zero by onInitComplete and whenever an advertising id
     * is read.
     */
    private static int retryCount = 0;

    /**
     * Created and registered at most once per process, under the class lock, by
     * registerLifecycleCallbacks.
     */
    private static ActivityLifecycleCallbacks lifecycleCallbacks = null;

    public static final String logTagHpm = TAG + "-HPM";

    private M2MServiceUtil() {
        // Not intended to be used as an object.
    }

    /**
     * Recomputes the HMAC-SHA1 of the uuid extra with the notification secret and compares it with
     * the hmac extra. A missing hmac extra returns false, since equals against null is false. A
     * missing uuid is signed as the text "null", so it can still match.
     */
    public static boolean verifyIntentSignature(final Context context, final Intent intent) {
        M2MSvcConfig config = M2MSvcConfig.load(context);

        String uuid = intent.getStringExtra("m2m.sign.uuid");
        String hmacHex = intent.getStringExtra("m2m.sign.hmac");

        String msgHmac = computeHmacHex("HmacSHA1", uuid, config.getNotificationSecret());

        boolean verify = msgHmac.equals(hmacHex);
        return verify;
    }

    /**
     * Counterpart of verifyIntentSignature: each intent gets a fresh random UUID signed with the
     * configured secret, and the receiver checks both extras against its own configuration.
     */
    public static void signIntent(final Context context, final Intent intent) {
        M2MSvcConfig config = M2MSvcConfig.load(context);

        String uuid = UUID.randomUUID()
                .toString();

        String msgHmac = computeHmacHex("HmacSHA1", uuid, config.getNotificationSecret());

        intent.putExtra("m2m.sign.uuid", uuid);
        intent.putExtra("m2m.sign.hmac", msgHmac);
    }

    /**
     * Returns the lowercase hex HMAC of message, keyed by secretKey's bytes in the platform
     * default charset. If any step throws, such as an unknown algorithm, a rejected key or a null
     * key, it only logs and returns an empty string.
     */
    private static String computeHmacHex(final String hmacType, String message, final String secretKey) {
        String result = "";
        try {
            // Get an HMAC key from the raw key bytes.
            SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(), hmacType);

            // Get an HMAC Mac instance and initialize with the signing key.
            Mac mac = Mac.getInstance(hmacType);
            mac.init(signingKey);

            // Compute the hmac on input data bytes.
            if (message == null) {
                // Signing a null message as the literal "null" keeps signIntent and
                // verifyIntentSignature in agreement when the uuid extra is absent.
                message = "null";
            }
            byte[] rawHmac = mac.doFinal( message.getBytes() );

            // Convert raw bytes to hex
            final StringBuilder hexBytes = new StringBuilder(rawHmac.length * 2);
            // Each raw byte becomes two hex characters, so the 20 bytes of an HMAC-SHA1 give 40
            // characters.
            for (final byte byteX : rawHmac) {
                // Masking with 0xFF maps the signed byte into 0..255. For example, byte -5 becomes
                // 251 and prints "fb" rather than the sign-extended "fffffffb".
                final String hex = Integer.toHexString(byteX & 0xFF);
                // toHexString drops leading zeros, so byte 10 gives "a", which is padded to "0a"
                // to keep every byte two characters wide.
                if (hex.length() == 1) {
                    // Append leading zero.
                    hexBytes.append('0');
                }
                hexBytes.append(hex);
            }
            result = hexBytes.toString();
        } catch (Exception e) {
            android.util.Log.v(TAG, "Exception [" + e.getMessage() + "]", e);
        }
        return result;
    }

    /**
     * Handles the app coming to the foreground.
     */
    public static void onForeground2(final Context context) {
        // The context and lifecycle callbacks are refreshed before the started check, so they are
        // in place even when monitoring has not begun.
        State.getInstance().updateContext(context);
        registerLifecycleCallbacks();

        if (!M2MBeaconMonitor.isStarted()) {
            return;
        }

        if ("PROD".equalsIgnoreCase("QA")) {
            Util.showMessage(context,
                    "m2mUrl:https://" + PreferenceManager.getDefaultSharedPreferences(State.getInstance().getContext()).getString("host", "m2m-api.acme.example"));
        }

        UiUtil.cancelNotification(context, 323000002);

        Log.verbose(TAG, "entering onForeground()");
        final Context applicationContext = context.getApplicationContext();

        State.getInstance().setForeground(context, true);
        // Either starts a full init or, when the interval has not expired or an init is already
        // running, applies the current configuration straight away.
        initOrSkip(context, false);

        DisplayInterstitialActionHandler interstitialHandler = State.getInstance().getInterstitialHandler();
        // A pending interstitial runs only when sleep is enabled. It is cleared from State before
        // running so it launches once, and in this branch the deferred actions are not run here.
        if(State.getInstance().isSleepEnabled() && interstitialHandler != null) {
            Log.verbose(TAG, "Attempting to launch interstitial page");
            State.getInstance().setInterstitialHandler(null);
            ActionHandlerContext actionHandlerContext = new ActionHandlerContext();
            actionHandlerContext.setContext(applicationContext);
            interstitialHandler.setContext(actionHandlerContext).run();

        } else {
            Log.verbose(TAG, "No interstitial page, instead executing the deferred actions");
            // Deferred actions run on the executor because executeDeferredActions can block
            // waiting and throw InterruptedException.
            ExecutorUtil.execute(new Runnable() {
                @Override
                public void run() {
                    runDeferredActions(applicationContext);
                }
            });
        }
    }

    /**
     * Finishes queued actions.
     */
    static void runDeferredActions(Context appCtx) {
        try {
            ExecutorUtil.executeDeferredActions(appCtx);
        } catch(InterruptedException e) {
            Log.error(TAG, "InterruptedException waiting for \"deferred\" ActionHandler objects to execute.", e);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for the executor thread to see.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Prefers the advertising id, lowercased and stored in State with type ANDROID_ADID. Otherwise
     * it falls back to Settings.Secure ANDROID_ID with type ANDROID_ID. The stored id always
     * equals the return value, and the fallback itself may be null.
     */
    static String fetchAdvertisingId(Context appCtx) {
        String adId = null;
        String aidType;

        adId = readAdvertisingId(appCtx);
        if (adId != null) {
            // Only a successful advertising-id read resets the retry counter.
            retryCount = 0;
            adId = adId.toLowerCase();
            aidType = "ANDROID_ADID";
            State.getInstance().setDeviceUuid(aidType, adId);
        } else {
            adId = Settings.Secure.getString(appCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
            aidType = "ANDROID_ID";
            State.getInstance().setDeviceUuid(aidType, adId);
        }
        return adId;
    }

    /**
     * Reads the advertising id from Google Play Services.
     *
     * @return the advertising id, or null if it is unavailable
     */
    private static String readAdvertisingId(Context appCtx) {
        String adId = null;

        // Only a result of 0 leads to a read attempt; any other value returns null without trying.
        int ret = c_2.a().a(appCtx);

        if (ret == 0) {
            try {
                a_2.a_3 adInfo = a_2.a(appCtx);
                if (adInfo != null) {
                    State.getInstance().setLocationOn(adInfo.b());
                    adId = adInfo.a();
                }
            } catch (IOException e1) {
                // No advertising id; the caller falls back to ANDROID_ID.
            } catch (d_2 e2) {
                // No advertising id; the caller falls back to ANDROID_ID.
            } catch (e e3) {
                // No advertising id; the caller falls back to ANDROID_ID.
            }
        }
        return adId;
    }

    /**
     * Runs only when the monitor is started and the configuration says to start. It sets the
     * region expiry, starts or stops the beacon service according to the foreground setting,
     * optionally schedules the keep-alive task and the analytics session, and then starts the
     * location fix service. It runs both after a real init and when init is skipped.
     */
    public static void onInitSuccess2(final Context context) {
        State.getInstance().updateContext(context);
        if (M2MBeaconMonitor.isStarted()) {
            M2MSvcConfig config = M2MSvcConfig.load(context);
            if (config.shouldStart()) {
                registerLifecycleCallbacks();
                M2MUtil m2mUtil = new M2MUtil(context);

                // Set expiration time in MonitorState based on configuration here
                MonitorState.INSIDE_EXPIRATION_MILLIS = ((long)config.getMonitorExpireSeconds()) * 1000L;
                // The cast to long before multiplying by 1000 keeps large values exact: 3,000,000
                // seconds gives 3,000,000,000 ms, which is past the int limit.
                Log.debug(TAG, String.format(Locale.US, "onInitSuccess() - INSIDE_EXPIRATION_MILLIS=%d", MonitorState.INSIDE_EXPIRATION_MILLIS));

                // checkBeaconSupport returns an Object, and only a reference equal to Boolean.TRUE
                // counts as supported. Null or any other value leaves the beacon service untouched
                // here.
                Object beaconSupported = m2mUtil.checkBeaconSupport();
                if (beaconSupported == Boolean.TRUE) {
                    if (config.isForeground()) {
                        // A foreground configuration starts the service, or refreshes it if it is
                        // already running; otherwise a running service is stopped.
                        startIBeaconOrNot(context.getApplicationContext());
                    } else {
                        stopIBeaconIfRunning(context.getApplicationContext());
                    }
                }

                if (config.isGcmKeepAliveEnabled()) {
                    // Schedule the GCM task service.
                    M2MGcmTaskService.scheduleTask(context);
                }

                if (config.isMoatEnabled()) {
                    MoatOptions moatOptions = new MoatOptions();
                    // Analytics logging is switched on for the sample app's package name.
                    moatOptions.loggingEnabled = (context.getPackageName().equalsIgnoreCase("com.nortafen.sampleapp") || "PROD".equalsIgnoreCase("QA"));
                    // The cast requires the application context to be an Application instance.
                    MoatAnalytics.getInstance().start(moatOptions, (Application) context.getApplicationContext());
                }

                // Start Background Locations
                Log.verbose(TAG, "START LOCATION FIX SERVICE FROM UPDATE");
                LocationFixService.start(context.getApplicationContext());
            }
        }
    }

    /**
     * Register to be notified of life cycle events.
     */
    private static void registerLifecycleCallbacks() {
        // The null check and the registration share the class lock, so concurrent callers cannot
        // register two sets of callbacks.
        synchronized (M2MServiceUtil.class) {
            if (lifecycleCallbacks == null) {
                // Requires State to already hold a context. Every shown caller updates it first
                // except initOrSkip, which depends on an earlier caller when reached through
                // scheduleInit.
                Application app = (Application) State.getInstance().getContext().getApplicationContext();
                lifecycleCallbacks = new ActivityLifecycleCallbacks();
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    /**
     * Refreshes instead of starting when the service is already running, so repeated configuration
     * passes do not start it twice.
     */
    private static void startIBeaconOrNot(Context context) {
        if (!isIBeaconRunning()) {
            IBeaconConsumerService.start(context.getApplicationContext());
        } else {
            IBeaconConsumerService.refresh(context.getApplicationContext());
        }
    }

    public static void stopIBeaconIfRunning(Context context) {
        if (isIBeaconRunning()) {
            IBeaconConsumerService.stop(context.getApplicationContext());
        }
    }

    /**
     * Logs under the service's own tag, then reads running from the service's current state.
     */
    private static boolean isIBeaconRunning() {
        final IBeaconConsumerService.State state = IBeaconConsumerService.getState();
        Log.debug("acme." + IBeaconConsumerService.class.getSimpleName(), "Current State is " + state);
        return state.isRunning();
    }

    /**
     * Queues an SDK initialisation on the executor.  The initialisation runs if forceInit is true
     * or the init time interval has expired; otherwise the SDK is started with the current
     * configuration.
     *
     * @param context The app context.
     * @param forceInit whether to initialise regardless of the init time interval
     */
    public static void scheduleInit(Context context, final boolean forceInit) {
        // Runs on the executor. Exceptions are caught and logged by initIfNeeded, so they do not
        // escape into the executor thread.
        ExecutorUtil.execute(new Runnable() {
            @Override
            public void run() {
                initIfNeeded(context, forceInit);
            }
        });
    }

    static void initIfNeeded(final Context context, final boolean forceInit) {
        try {
            initOrSkip(context, forceInit);
        } catch (Exception e) {
            Log.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * doInit is computed outside the lock, but the check-and-set of initInProgress happens inside
     * it, so two simultaneous callers cannot both start an init. For example, forceInit true while
     * an init is running goes to onInitSuccess2 instead.
     */
    private static void initOrSkip(final Context context, final boolean forceInit) {
        boolean doInit = forceInit || State.isInitIntervalExpired2(context);

        registerLifecycleCallbacks();

        Log.verbose(TAG, "isInitActive " + Boolean.toString(initInProgress));
        boolean startNow;
        synchronized (M2MServiceUtil.class) {
            startNow = doInit && !initInProgress;
            if (startNow) {
                initInProgress = true;
            }
        }
        if (startNow) {
            Log.debug(M2MServiceUtil.class.getCanonicalName(), "DO init, forceInitFlag" + forceInit);
                startInit(context);
        } else {
            Log.verbose(TAG, "DO NOT INIT");
            // This message also appears when an init was wanted but one is already in progress.
            Log.debug(M2MServiceUtil.class.getCanonicalName(), "No init, init time interval not expired");
            onInitSuccess2(context.getApplicationContext());
        }
    }

    /**
     * Sets the flag itself, so direct callers also mark init as in progress, not only callers
     * coming through initOrSkip. M2MUtil.init then runs off the calling thread in an AsyncTask.
     */
    public static void startInit(Context context) {
        Log.verbose(TAG, "DO INIT");

        initInProgress = true;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                M2MUtil.init(context);
                return null;
            }
        }.execute();
    }

    /**
     * Resets the retry count and the in-progress flag, reapplies the configuration through
     * onInitSuccess2, then tells a still-reachable listener that the service has started.
     */
    public static void onInitComplete(Context context) {
        Log.debugLogger.info("acme.M2M", "M2MSDK " + M2MBeaconMonitor.getVersion() + " initialised with ApplicationUuid " + M2MSvcConfig.load(context).getApplicationUuid());
        retryCount = 0;
        initInProgress = false;
        onInitSuccess2(context.getApplicationContext());
        if(listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onStartM2MService();
        }
    }

    /**
     * Counts the attempt and clears the flag so the next initOrSkip can start a new init;
     * meanwhile the current configuration is applied.
     */
    public static void onInitRetry(Context context) {
        retryCount = retryCount + 1;

        initInProgress = false;
        onInitSuccess2(context.getApplicationContext());
    }

    /**
     * A null listener keeps any previously stored reference. Both checks below always run, so one
     * listener can receive two errors: -2 when the result differs from 0, and -3 when beacon
     * support is not Boolean.TRUE.
     */
    public static void setListener(Context context, M2MListenerInterface listener) {
        if(listener == null) {
            Log.errorMessage(TAG, "M2MListener is null, No Events from the M2M-SDK will be generated");
        } else {
            listenerRef =  new WeakReference<>(listener);
        }

        State.getInstance().updateContext(context.getApplicationContext());
        registerLifecycleCallbacks();

        c_2 gApi = c_2.a();
        int result = gApi.a(context);

        // Check the version of Google Play Services on the device.
        // Returns
        //      SUCCESS if the Google Play services APK is found and up-to-date, or
        //      an error code if Google Play services is not available.

        if( result != 0) {
            Log.warnMessage(TAG, "Acme Mobile-to-Mortar unable to start any geofencing services because Google Play Services is not available.  Reason: \"" + gApi.b(result) + "\"");

            // The weak reference is read again here because the listener may already have been
            // collected.
            M2MListenerInterface current = listenerRef != null ? listenerRef.get() : null;
            if(current != null) {
                M2MError m2MError = new M2MError(-2,"GOOGLE PLAY SERVICES UNAVAILABLE");
                Log.debugLogger.info("acme.M2M", "Error:"+m2MError.toJson());
                current.onError(m2MError.toJson());
            }
        }

        M2MUtil m2mUtil = new M2MUtil(context);
        Object beaconSupported = m2mUtil.checkBeaconSupport();
        if( beaconSupported != Boolean.TRUE ) {
            Log.errorMessage(TAG, "Acme Mobile-to-Mortar unable to start any iBeacon monitoring services because BluetoothLE is unavailable");
            M2MListenerInterface current = listenerRef != null ? listenerRef.get() : null;
            if(current != null) {
                M2MError m2MError = new M2MError(-3,"BLE is Unavailable");
                Log.debugLogger.info("acme.M2M", "Error:"+m2MError.toJson());
                current.onError(m2MError.toJson());
            }
        }
    }

    /**
     * Sends with flags set to 0.
     */
    public static void sendDeviceLogEntry(final Context context, final String type, final String data) {
        sendDeviceLogEntryWithValue(context, type, data, 0);
    }
    /**
     * Sends only when debug logging is enabled and the type is one of the three geo events. The
     * beacon and region types, and any unknown type, are logged and dropped. Each send gets a new
     * thread, and any Throwable is logged so it cannot end the process.
     */
    public static void sendDeviceLogEntryWithValue(final Context context, final String type, final String data, final int flags) {
        M2MSvcConfig config = M2MSvcConfig.load(context.getApplicationContext());
        if (config.getEnableDebugLog()) {
            switch (type) {
                case "ble":
                case "feral-beacons-seen":
                case "region-exit":
                case "region-entry":
                    Log.verbose(TAG, "Not sending sendDeviceLogEntry for " + type);
                break;
                case "geo-region-entry":
                case "geo-region-exit":
                case "geo-dwell":
                    // Run the task on its own thread
                    final DeviceLogEntryNetTask task = new DeviceLogEntryNetTask();
                    // The fields are set before start(), which makes them visible to the new
                    // thread.
                    task.data = data;
                    task.type = type;
                    task.flags = flags;

                    new Thread()
                    {
                        @Override
                        public void run() {
                            try {
                                task.run();
                            } catch (Throwable e) {
                                Log.error("sendDeviceLogEntry", "M2M Task Uncaught exception", e);
                            }
                        }
                    }.start();

                    break;
                default:
                    Log.verbose(TAG, "Not sending sendDeviceLogEntry for " + type);
                break;
            }
        }
    }

    /**
     * On success the listener receives the response's "data" object, minus its "actions" key,
     * wrapped under "data" in onAvailableOpps. A missing or non-object "data" is reported as error
     * -100 through onError.
     */
    static void handleLocationCheckIn(final GetCheckInLocationNetTask task, final M2MListener listener, Location location) {
        task.location = location;
        task.setSuccessListener(new OkNetworkTask.SuccessListener() {
            @Override
            public void onSuccess() {
                JSONObject onAvailableOppData = new JSONObject();
                if(task.responseJson.has("data")) {
                    try {
                        if(task.responseJson.get("data") instanceof JSONObject) {
                            JSONObject data = (JSONObject) task.responseJson.get("data");
                            // data is the same object held inside task.responseJson, so removing
                            // "actions" also changes the task's stored response.
                            data.remove("actions");
                            onAvailableOppData.put("data", data);
                        } else {
                            M2MError m2MError = new M2MError(-100, "M2M Server has responded with improper JSON");
                            Log.debugLogger.errorMessage("acme.M2M", "Error:" + m2MError.toJson());
                            listener.onError(m2MError.toJson());
                            return;
                        }
                    } catch (JSONException e) {
                        new M2MError(-100,"M2M Server has responded with improper JSON").toJson();
                        e.printStackTrace();
                        return;
                    }
                    listener.onAvailableOpps(onAvailableOppData);
                } else {
                    M2MError m2MError = new M2MError(-100, "M2M Server has responded with improper JSON");
                    Log.debugLogger.errorMessage("acme.M2M", "Error:" + m2MError.toJson());
                    listener.onError(m2MError.toJson());
                }
            }
        });

        task.setErrorListener(new OkNetworkTask.ErrorListener() {
            @Override
            public void onError(M2MError error) {
                Log.debugLogger.errorMessage("acme.M2M", "Error:"+error.toJson());
                listener.onError(error.toJson());
            }
        });

        // Both callbacks are attached before the task is queued, so they are in place by the time
        // it completes.
        ExecutorUtil.execute(task);
    }

    /**
     * Queues {@link CheckInNetTask} for execution.
     */
    static void startCheckIn(final CheckInNetTask task, final String placeId, final M2MListener listener, final Location location) {
        task.location = location;
        task.placeId = placeId;
        // Successful responses are inspected by handleCheckInResponse, and network failures are
        // passed to notifyCheckInError.
        task.setSuccessListener(new OkNetworkTask.SuccessListener() {
            @Override
            public void onSuccess() {
                handleCheckInResponse(task, listener);
            }
        });

        task.setErrorListener(new OkNetworkTask.ErrorListener() {
            @Override
            public void onError(M2MError error) {
                notifyCheckInError(listener, error);
            }
        });

        ExecutorUtil.execute(task);
    }

    /**
     * A negative status errorCode is reported as an error. Otherwise data.actions is scanned for
     * an action typed queue_interstitial, in any case, with an ads array. If no such array is
     * non-empty, engagementNotAvailable is called; for example,
     * [{type:"other"},{type:"QUEUE_INTERSTITIAL",ads:[]}] triggers it. If "data" or "actions" is
     * missing, neither callback is called.
     */
    private static void handleCheckInResponse(CheckInNetTask task, M2MListener listener)
    {
        boolean foundQI = false;

        {
            if (task.status.errorCode < 0) {
                M2MError m2MError= new M2MError(task.status.errorCode, task.status.errorMessage);
                Log.debugLogger.errorMessage("acme.M2M", "Error:"+m2MError.toJson());
                listener.onError(m2MError.toJson());
            } else {
                JSONObject data = task.responseJson.optJSONObject("data");
                if (data != null) {
                    if (data.has("actions")) {
                        JSONArray arrayActions = data.optJSONArray("actions");

                        if(arrayActions != null) {
                            int len = arrayActions.length();

                            for(int i = 0; i < len; i++) {
                                JSONObject action = arrayActions.optJSONObject(i);
                                if(action != null) {
                                    String type = action.optString("type");
                                    if(type != null && type.equalsIgnoreCase("queue_interstitial")) {
                                        JSONArray arrayAds = action.optJSONArray("ads");
                                        if(arrayAds != null) {
                                            // The loop stops at the first matching action that has
                                            // an ads array, so an empty list there decides the
                                            // outcome even if later actions have ads.
                                            foundQI = (arrayAds.length() > 0);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (foundQI != true) {
                                listener.engagementNotAvailable();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs the error and forwards its JSON form to the listener.
     */
    private static void notifyCheckInError(final M2MListener listener, final M2MError m2MError) {
        JSONObject errorResponse = m2MError.toJson();
        Log.debugLogger.errorMessage("acme.M2M", "onError For Checkin:" + m2MError.toJson());
        listener.onError(errorResponse);
    }

    /**
     * Invokes the {@link M2MListenerInterface#onDetection} method of the registered {@link M2MListenerInterface} on the main thread.
     *
     * @param json the detection payload.
     */
    public static void notifyDetection(final JSONObject json) {
        // Posted to the main looper so onDetection always runs on the main thread. The weak
        // reference is read when the runnable runs, so what counts is the listener present at that
        // moment.
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                M2MListenerInterface delegate = null;
                final WeakReference<M2MListenerInterface> delegateRef = getListenerRef();
                // If the listener is collected between the two get() calls, delegate is null and
                // the no-delegate branch runs.
                if (delegateRef != null && delegateRef.get() != null) {
                    delegate = delegateRef.get();
                }
                Log.debug("acme.M2M", "Notifying delegate of beacon! " + delegate);
                if (delegate != null) {
                    delegate.onDetection(json);
                    Log.debug("acme.M2M", "Notified delegate of beacon!");
                } else {
                    Log.debug("acme.M2M", "No delegate to notify!");
                }
            }
        });
    }
}
