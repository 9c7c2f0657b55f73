/*
 * Sends the publisher init request to /publisher/init and applies the server's reply. The
 * constructor gathers app, carrier, battery, device id, permission and wait-for-ready details, and
 * the caller sets the remaining public flags. processResponse adds all of these to the common body
 * built by PostNetworkTask. On success, onDataReceived copies config values, geofence settings,
 * the instance id with its signature and the proximity UUID list into M2MSvcConfig and Config,
 * saves them and reports completion to M2MServiceUtil. On error, notifyError stops the config and
 * asks M2MServiceUtil for a retry.
 */
package com.nortafen.m2m.internal.network;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.M2MUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublisherInitNetTask extends PostNetworkTask {

	public String appName;
	public String appPackage;
	public String appVersion;
	public String appBuild;
	public String carrier;
	public String uuid;
	public String uuidType;
	/**
	 * The constructor does not set appUuid, pubUid, enableLocalPush or stopped; they are sent with
	 * whatever the caller assigned before the request is built. A null appUuid or pubUid drops its
	 * key, because JSONObject.put removes a key whose value is null.
	 */
	public String appUuid;
	public String pubUid;
	public boolean enableLocalPush;
	public boolean stopped;
	public boolean demoMode = false;
	public boolean geofencingEnabled = false;
	public boolean hasLocationPermission = false;
	public boolean waitForReady;

	public Context context;
	public float batteryLevel;

	public PublisherInitNetTask(Context context) {
		this.context = context;

		PackageInfo packageInfo = null;
		// If the package lookup fails, the four app fields stay null, and processResponse then
		// sends no app_name, app_pkg, app_build or app_rels keys.
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appName = (String) packageInfo.applicationInfo.loadLabel(context.getPackageManager());
			appPackage = packageInfo.packageName;
			appVersion = packageInfo.versionName;
			appBuild = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException ignore) {
		}

        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        carrier = manager.getNetworkOperatorName();

		batteryLevel = getBatteryLevel(context);

		uuid = State.getInstance().getDeviceUuid();
		uuidType = State.getInstance().getDeviceUuidSource();

        hasLocationPermission = M2MBeaconMonitor.hasLocationPermission(context);

        // This is read from the saved config, which onDataReceived updates from each init reply's
        // wait_for_ready value.
        waitForReady = M2MSvcConfig.load(context).isWaitForReady();
	}

	@Override
	public JSONObject processResponse(JSONObject data) throws JSONException {
		data.put("uuid", uuid);
		data.put("uuid_type", uuidType);
		data.put("platform", "android");
		data.put("device_model", Build.MODEL);
		data.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        data.put("carrier", carrier);
		data.put("battery_level", String.valueOf(batteryLevel));
		data.put("remote_notifications_enabled", String.valueOf(new M2MUtil(context).isNotificationsEnabled()));
		// bluetooth_permission is always sent. bluetooth_enabled is sent only when the permission
		// is granted and the device has an adapter, and it falls back to "false" if isEnabled
		// throws SecurityException.
		int checkBluetoothPermission = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.BLUETOOTH);
		data.put("bluetooth_permission", String.valueOf(checkBluetoothPermission == PackageManager.PERMISSION_GRANTED));
		if(checkBluetoothPermission == PackageManager.PERMISSION_GRANTED) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if( adapter != null ) { //device without Bluetooth
			String enabled = "false";
				try			{
					enabled = String.valueOf(adapter.isEnabled());
				}catch( SecurityException e ) {}
				data.put("bluetooth_enabled", enabled);
			}
		}

		data.put("app_uuid", appUuid);
		data.put("pub_uid", pubUid);
		data.put("enable_local_push", enableLocalPush ? "1" : "0");
		data.put("demo_mode", demoMode ? "1" : "0");
		data.put("geofencing_enabled", geofencingEnabled ? "1" : "0");
		data.put("stopped", stopped ? "1" : "0");

		data.put("app_name", appName);
		data.put("app_pkg", appPackage);
		data.put("app_build", appBuild);
		data.put("app_rels", appVersion);
		// This replaces the numeric client_timestamp put by PostNetworkTask with the same seconds
		// value written as a string.
		data.put("client_timestamp", String.valueOf(new Date().getTime() / 1000));

		//possible options: always, notDetermined
		data.put("location_permission", hasLocationPermission ? "always" : "notDetermined");

		data.put("limit_ad_tracking", State.getInstance().isLocationOn() ? "1" : "0");
		data.put("wait_for_ready", waitForReady ? "1" : "0");

		return data;
	}

	@Override
	public String getPath() {
		return "/publisher/init";
	}

	public float getBatteryLevel(Context context) {
		// Passing a null receiver only reads the last sticky battery broadcast; no receiver is
		// registered.
		Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = -1;
		int scale = -1;
		if (batteryIntent != null) {
			level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		}

		// Returns a percentage, e.g. level 45 of scale 200 gives 22.5. Returns -1 when the intent
		// or either extra is missing.
		if (level != -1 && scale != -1) {
			return ((float) level / (float) scale) * 100.0f;
		}
		return -1;
	}

	@Override
	public void onDataReceived(JSONObject json) throws JSONException {
		Log.network.verbose("M2M-Network", "Parsing json for Publisher Init: " + JSONObjectInstrumentation.toString(json));
		// The init time is recorded in seconds before any parsing, so it is set even when the
		// reply has no config section.
		State.setInitTimestamp(context, System.currentTimeMillis() / 1000);
		M2MSvcConfig config = M2MSvcConfig.load(context.getApplicationContext());

		if (json.has("config")) {
			JSONObject jsonConfig = json.getJSONObject("config");
			// A missing key falls back to the default given to optInt or optDouble. Each flag is
			// true only when its value is exactly 1.
			config.setForeground(jsonConfig.optInt("foreground", 1) == 1);
			config.setBackground(jsonConfig.optInt("background", 1) == 1);
			config.setInStoreRangingTime(jsonConfig.optInt("instore_range_interval", 5));
			config.setSessionTime(jsonConfig.optInt("session_time", 15));
			config.setDecisionInterval(jsonConfig.optInt("decision_interval", 5));
			config.setIBeaconCooldown(jsonConfig.optInt("ibeacon_cooldown", 60));
			config.setFeralBeaconCooldown(jsonConfig.optInt("feral_beacon_cooldown", 120));
			config.setMonitorSessionTime(jsonConfig.optInt("monitor_session_time", 10));
			config.setMonitorSleepInterval(jsonConfig.optInt("monitor_sleep_interval", 60));
			config.setMonitorMaxSleepInterval(jsonConfig.optInt("monitor_max_sleep_interval", 180));
			config.setMonitorPercentageDecay(jsonConfig.optInt("monitor_decay_percentage", 20));
			config.setMonitorExpireSeconds(jsonConfig.optInt("monitor_expire_seconds", 30));
			config.setInitInterval(jsonConfig.optInt("init_interval", 600));

			config.setDemoModeOn(jsonConfig.optInt("demo_mode", 0) == 1);
			config.setWebviewDebugging(jsonConfig.optInt("webview_debugging", 0) == 1);

			config.setEnableLocalPushes(jsonConfig.optInt("local_push_optin", 1) == 1);
			config.setGeofencingEnabled(jsonConfig.optInt("geofence_optin", 1) == 1);
			config.setGeofencingLocationFetchRetries(jsonConfig.optInt("geofence_loc_refresh_retries", 3));
			// No default is given here, so a missing key sets the timeout to 0.
			config.setRefreshLocationTimeout(jsonConfig.optInt("beacon_location_refresh_timeout"));
			config.setWaitForReady(jsonConfig.optInt("wait_for_ready", 0) == 1);
			config.setMoatEnabled(jsonConfig.optInt("enable_moat", 0) == 1);

			Config geoConfig = Config.getInstance(context);
			// Geofence distances pass through Util.convertDistance and are truncated to int. The
			// sleep, timing and count values are stored as received, with doubles truncated.
			geoConfig.highAccuracyDistance = (int) Util.convertDistance(jsonConfig.optDouble("geofence_highacc_dist", 650.0));
			geoConfig.useGoogleGeofences = jsonConfig.optInt("use_android_geofence_api", 0) == 1;
			geoConfig.highAccuracySleep = jsonConfig.optInt("geofence_highacc_sleep", 300);
			geoConfig.normalSleep = jsonConfig.optInt("geofence_normal_sleep", 300);
			geoConfig.stoppedDistance = (int) Util.convertDistance(jsonConfig.optDouble("geofence_stopped_dist", 300.0));
			geoConfig.topOppsDistance = (int) Util.convertDistance(jsonConfig.optDouble("geofence_topopps_dist", 300.0));
			geoConfig.desiredAccuracy = (int) Util.convertDistance(jsonConfig.optInt("geofence_desired_accuracy", 100));
			geoConfig.desiredAccuracyTimeout = (int) jsonConfig.optDouble("geofence_desired_accuracy_timeout", 10.0);
			geoConfig.maxHighAccuracyPingCount = (int) jsonConfig.optDouble("max_high_accuracy_ping_count", 15.0);
			geoConfig.minDistanceLocationUpdate = jsonConfig.optInt("min_distance_location_update", 1000);
			geoConfig.minTimeLocationUpdate = jsonConfig.optInt("min_time_location_update", 900);
			geoConfig.geofenceExpiryInterval = jsonConfig.optInt("geofence_expiry_interval", 3600000);
			geoConfig.geofenceSyncExpiryInterval = jsonConfig.optInt("geofence_sync_expiry_interval", 60);
			geoConfig.dwellSeconds = jsonConfig.optInt("dwell_time", 0);
			// Config is saved here, separately from M2MSvcConfig, which is saved after the
			// instance and UUID updates.
			geoConfig.save();
		}

		if (json.has("instance")) {
			JSONObject instance = json.getJSONObject("instance");
			Log.verbose("M2M-Network", "PublisherInit: Got instance object: " + JSONObjectInstrumentation.toString(instance));
			// These become the inst_id and inst_sign keys that PostNetworkTask adds to later
			// requests.
			config.setInstanceId(instance.optString("id"));
			config.setInstanceIdSignature(instance.optString("signature"));
		}

		if (json.has("proximity_uuids")) {
			JSONArray jsonArray = json.getJSONArray("proximity_uuids");
			List<String> uuids = config.getProximityUuids();
			// The list is emptied before refilling, so the reply replaces the previous UUIDs
			// rather than adding to them. A reply without proximity_uuids leaves them unchanged.
			uuids.clear();
			for (int i = 0; i < jsonArray.length(); i++) {
					uuids.add((String) jsonArray.getString(i));
			}
		}

		// Saving comes before onStart and onInitComplete, so the stored config already holds the
		// new values when they run.
		config.save(context);
		config.onStart(context);

		Log.general.debug("inmarket.M2M", "Successful PublisherInit");
		M2MServiceUtil.onInitComplete(context);
	}

	@Override
	public void notifyError(M2MError error) {
		// This loads the config through the State context to stop it, then schedules another init
		// attempt through M2MServiceUtil with this task's context.
		super.notifyError(error);
		M2MSvcConfig.load(State.getInstance().getContext()).onStop(State.getInstance().getContext());
		M2MServiceUtil.onInitRetry(context);
	}
}
