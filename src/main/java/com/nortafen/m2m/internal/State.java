/*
 * Process-wide singleton holding the SDK's runtime state: some values live only in memory (ids,
 * action handlers, config JSON, beacon sleep bookkeeping, last location, a weak reference to the
 * current activity), others are persisted in a private SharedPreferences file named after this
 * class, plus keywords in a separate "m2m_keywords" file. Most persisted setters and getters first
 * call updateContext, which stores the application context. Getters that use getContext instead
 * (device uuid, keywords) return null until some earlier call has stored a context. Mutable
 * collections and the config are handed out as copies so callers never share the internal objects.
 */
package com.nortafen.m2m.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;

import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.locations.IMLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.DeviceInitNetTask;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class State {
    private static final String logTag = State.class.getCanonicalName();
    private static final String prefsName = State.class.getCanonicalName();

    /**
     * Created lazily by getInstance; singleton() returns the same object.
     */
    private static State instance;

    private Context      context;
    private boolean      enabled = true;
    private String       merchantId = null;
    private String       clientId = null;
    private String       userId = null;
    private String       sessionId = null;
    private int          iconResId = android.R.drawable.star_on;
    private List<ActionHandler> actionHandlers = new LinkedList<ActionHandler>();
    private DisplayInterstitialActionHandler interstitialHandler = null;
    private JSONObject   configJson = null;
    private String       lastMessage = null;
    private boolean      inBackground = false;
    /**
     * Stays -1 until setBeaconCount is first called.
     */
    private int          beaconCount = -1;
    private boolean      locationOn = false;
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    /**
     * Starts at 1, and resetSleepCount also sets it back to 1, not 0.
     */
    private int          sleepCount = 1;
    private boolean      sleepEnabled = true;
    private boolean      running = false;
    private BEACON_SLEEP_STATE sleepState = BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP;
    private long         lastSleepTime;
    private long         lastBeaconTime;
    private HashMap<String, String> keywords = null;
    private Location     lastLocation = null;
    private IMLocation   geofenceLocation = null;
    private int          beaconIndex = -1;
    private boolean      foreground  = true;

    private State() {
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(final boolean running) {
        this.running = running;
    }

    /**
     * Maintaining a single copy of state for the app.
     * 
     * @return the current static state.
     */
    public static synchronized State getInstance() {
        // The method is synchronized so two threads calling it at once cannot each create an
        // instance.
        if (instance == null) {
            instance = new State();
        }
        return instance;
    }

    public static State singleton() {
        return getInstance();
    }

    public synchronized boolean isForeground(Context context)
    {
        context = updateContext(context);
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The stored preference, defaulting to true, is the source of truth; the field is only
        // refreshed from it here and in setForeground.
        foreground = prefs.getBoolean("isForeGround", true);
        return foreground;
    }

    public synchronized void setForeground(Context context, final boolean foreground)
    {
        context = updateContext(context);
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final Editor editor = prefs.edit();
        editor.putBoolean("isForeGround", foreground);
        // commit writes synchronously, so a following isForeground call, even from another
        // process-wide path, reads the new value.
        editor.commit();
        this.foreground = foreground;
    }

    public Activity getActivity() {
        // Returns null when no activity was set or the activity has since been garbage collected,
        // since only a weak reference is held.
        return activityRef.get();
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getClientId() {
        return clientId;
    }

    public HashMap<String, String> getKeywords() {
        // The returned map comes from loadKeywords on every call, so edits to it do not persist,
        // and it is null when the keywords cannot be read.
        return (HashMap<String, String>) loadKeywords();
    }

    public int getBeaconCount()
    {
        return beaconCount;
    }

    private Map<String, String> loadKeywords() {
        Map<String, String> keywordMap = null;
        try
        {
            // Throws when no context has been stored yet; the catch below turns that into a logged
            // error and a null result.
            final Context context = getContext().getApplicationContext();
            keywordMap = new HashMap<String, String>();
            SharedPreferences sharedPreferences =  context.getSharedPreferences("m2m_keywords", Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                JSONObject defaultObj = new JSONObject();
                // A missing "keywords" entry falls back to the text of an empty JSON object,
                // giving an empty map rather than null; stored {"a":"1"} gives {a=1}.
                JSONObject keywordsJson =  JSONObjectInstrumentation.init(sharedPreferences.getString("keywords", JSONObjectInstrumentation.toString(defaultObj)));
                Iterator<?> keys = keywordsJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    keywordMap.put(key, keywordsJson.getString(key));
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a malformed stored JSON string, also lands here and yields
            // null.
            Log.errorMessage(logTag, "Context in State was null, most likely M2MBeaconMonitor methods have yet to be called.");
            keywordMap = null;
        }
        return keywordMap;
    }


    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized void addActionHandlers(List<ActionHandler> handlers) {
        this.actionHandlers.addAll(handlers);
    }
    public synchronized void clearActionHandlers() {
        actionHandlers.clear();
    }

    public synchronized List<ActionHandler> getActionHandlers() {
        // A fresh list is built under the lock so callers can iterate it while handlers are added
        // or cleared.
        List<ActionHandler> handlers = new LinkedList<ActionHandler>();
        handlers.addAll(actionHandlers);
        return handlers;
    }

    public synchronized DisplayInterstitialActionHandler getInterstitialHandler() {
        return interstitialHandler;
    }

    public synchronized void setInterstitialHandler(DisplayInterstitialActionHandler handler) {
        interstitialHandler = handler;
    }

    public synchronized void setConfigJson(final JSONObject json) {
        configJson = json;
    }

    public synchronized JSONObject getConfigJson() {
        try {
            // Serializing and reparsing makes an independent copy, so callers cannot change the
            // stored config; unset or unparseable config gives null.
            final JSONObject json = configJson == null ? null : JSONObjectInstrumentation.init(JSONObjectInstrumentation.toString(configJson));
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setGeofenceLocation (IMLocation im_location) {
        this.geofenceLocation = im_location;
    }

    public Location getLastLocation () {
        return lastLocation;
    }

    public void setLastLocation (Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setPushToken(final Context context, final String pushToken) {
        // The application context is passed on so the stored context never keeps an activity
        // alive.
        Context c = context.getApplicationContext();

        c = updateContext(c);
        if (c != null)
        {
            final SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final Editor editor = prefs.edit();
            // The token is committed before the config reload and network task, so anything
            // reading "push_token" from these preferences afterwards sees the new value.
            editor.putString("push_token", pushToken);
            editor.commit();
            M2MSvcConfig.load(c);
            // The task carries the token directly and is queued with ExecutorUtil instead of
            // running on the calling thread.
            final DeviceInitNetTask task = new DeviceInitNetTask();
            task.pushToken  = pushToken;
            ExecutorUtil.execute(task);
        }
    }

    public boolean isBleObtainable (final Context context) {
        final SharedPreferences prefs = updateContext(context.getApplicationContext()).getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Defaults to true when never set.
        return prefs.getBoolean("bleObtainable", true);
    }

    public void setBleObtainable (final Context context, final boolean bleObtainable) {
        final SharedPreferences prefs = updateContext(context.getApplicationContext()).getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final Editor editor = prefs.edit();
        editor.putBoolean("bleObtainable", bleObtainable).commit();
    }

    public int getBleLastObtained (Context context) {
        final SharedPreferences prefs = updateContext(context.getApplicationContext()).getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Defaults to 2 when nothing has been stored.
        return prefs.getInt("bleLastObtained", 2);
    }

    public void setBleLastObtained (Context context, int prevBluetoothState) {
        SharedPreferences prefs = updateContext(context.getApplicationContext()).getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final Editor editor = prefs.edit();
        editor.putInt("bleLastObtained", prevBluetoothState).commit();
    }

    /**
     * Static and does not call updateContext, so it neither needs nor changes the stored context.
     */
    public static void setInitTimestamp(final Context context, final long timestamp)
    {
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final Editor editor = prefs.edit();
        editor.putLong("initTimestamp", timestamp);
        editor.commit();
    }

    public static boolean isInitIntervalExpired2(Context context)
    {
        Log.verbose(logTag, "entering State::isInitIntervalExpired()");
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean isExpired = true;
        // A missing timestamp counts as expired, so the first check after install reports expiry.
        if (prefs.contains("initTimestamp"))
        {
            final long configInterval = M2MSvcConfig.load(context).getInitInterval();
            // Treats the timestamp as seconds; with a stored 1000 and an interval of 3600, now =
            // 4000 gives not expired (4600 ≥ 4000), while now = 5000 gives expired.
            final long now = System.currentTimeMillis() / 1000;
            if ((prefs.getLong("initTimestamp", 0) + configInterval) >= now)
                isExpired = false;
        }
        return isExpired;
    }

    public Context getContext() {
        return context;
    }

    public Context updateContext(final Context c)
    {
        // Every caller replaces the shared context, keeping only the application context; a null
        // argument throws here.
        context = c.getApplicationContext();
        return context;
    }

    public String getDeviceUuidSource() {
        // Reads the stored context rather than taking one, so it returns null until some method
        // that calls updateContext has run.
        final Context c = State.getInstance().getContext();
        if (c != null)
        {
            final SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final String source = prefs.getString("device_uuid_source", null);
            return source;
        }
        else
        {
            return null;
        }
    }

    public String getDeviceUuid() {
        final Context c = State.getInstance().getContext();
        if (c != null)
        {
            final SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final String uuid = prefs.getString("device_uuid", null);
            return uuid;
        }
        else
        {
            return null;
        }
    }

    public void setDeviceUuid(String source, String uuid) {
        final Context c = State.getInstance().getContext();
        if (c != null)
        {
            final SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final Editor editor = prefs.edit();
            // Both values go in one editor and one commit, so they are written together.
            editor.putString("device_uuid", uuid);
            editor.putString("device_uuid_source", source);
            editor.commit();
        }
        else
        {
            Log.debugLogger.info("inmarket.M2M", "App context is null");
        }
    }

    public void setInBackground(final boolean inBackground) {
        this.inBackground = inBackground;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String message) {
        this.lastMessage = message;
    }

    public void setBeaconCount(int beaconCount)
    {
        this.beaconCount = beaconCount;
    }

    public void setLocationOn(boolean on)   {
        this.locationOn = on;
    }

    public boolean isLocationOn()   {
        return locationOn;
    }

    public BEACON_SLEEP_STATE getSleepState() {
        return sleepState;
    }

    public void setSleepState(BEACON_SLEEP_STATE state) {
        sleepState = state;
    }

    public long getLastSleepTime() {
        return lastSleepTime;
    }

    public void setLastSleepTime(long lastSleepTime) {
        this.lastSleepTime = lastSleepTime;
    }

    public long getLastBeaconTime() {
        return lastBeaconTime;
    }

    public void setLastBeaconTime(long lastBeaconTime) {
        this.lastBeaconTime = lastBeaconTime;
    }

    public void resetSleepCount() {
        // Puts the counter back to its starting value of 1.
        this.sleepCount = 1;
    }

    public void incrementSleepCount() {
        this.sleepCount++;
    }

    public int getSleepCount() {
        return sleepCount;
    }

    public boolean isSleepEnabled() {
        return sleepEnabled;
    }

    public void setSleepEnabled(boolean sleepEnabled) {
        this.sleepEnabled = sleepEnabled;
    }

    public enum BEACON_SLEEP_STATE {
        /**
         * REGULAR_BEACON_SLEEP is the initial state of a new State.
         */
        REGULAR_BEACON_SLEEP,
        INSIDE_GEOFENCE_RESET_BEACON_SLEEP,
        BEACON_SLEEP_DECAY;
    }
}
