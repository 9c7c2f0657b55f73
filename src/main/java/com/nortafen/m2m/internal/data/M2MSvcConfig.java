/*
 * Keeps the process-wide service settings as a single instance that is read from, and written back
 * to, a file in the app cache directory using Java serialization. getInstance returns null until
 * load has run. load reuses the cached object when one can be read and otherwise starts from the
 * field defaults. Setters change only the in-memory object, so callers must call save to persist
 * their changes. load, getInstance and save all lock the class object, so they never overlap.
 */
package com.nortafen.m2m.internal.data;

import android.content.Context;

import com.nortafen.m2m.M2MConfig;
import com.nortafen.m2m.internal.IoUtil;
import com.nortafen.m2m.internal.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class M2MSvcConfig implements M2MConfig, Serializable {
	/**
	 * Must stay unchanged for files written earlier to deserialize; changing it makes every cached
	 * copy fail to read back.
	 */
	public static final long serialVersionUID = 20170929111909L;
	private static final transient String logTag = "inmarket." + M2MSvcConfig.class.getSimpleName();
	/**
	 * The file is named after the class's canonical name, so renaming or moving the class leaves
	 * the old cache file unused.
	 */
	private static final transient String cacheFileName = M2MSvcConfig.class.getCanonicalName();
	/**
	 * Static, so it is not part of the serialized state. The class-level lock taken by load,
	 * getInstance and save guards it.
	 */
	private static transient M2MSvcConfig instance = null;
	private M2MSvcConfig lastInitConfig = null;
	private String applicationUuid = null;

	private String publisherUserId = null;

	private boolean foreground = false;
	private boolean background = false;
	private boolean didEverStart = false;
	/**
	 * Field initializers like this one apply only to newly constructed objects. A field added to
	 * the class reads as 0, false or null when an older cache file is loaded.
	 */
	private int inStoreRangingTime = 5;
	private int sessionTime = 15;
	private int decisionInterval = 5;
	private int iBeaconCooldown = 60;
	private int feralBeaconCooldown = 120;
	private int locationFeralCooldown = 120;
	private boolean webviewDebugging = false;
	/**
	 * The getters hand these lists out live. Callers change them in place, and the changes are
	 * written with the rest of the object on the next save.
	 */
	private List<String> proximityUuids = new LinkedList<String>();
	private List<IBeacon> beaconsList = new LinkedList<IBeacon>();
	private List<CP_Location> locationsList = new LinkedList<CP_Location>();

	/**
	 * Must be non-null for shouldStart to return true.
	 */
	private String instanceId = null;
	private String instanceIdSignature = null;
	private int initInterval = 600;
	private long server_time_offset = 0;

	// monitor config
	private int monitorSessionTime = 10;
	private int monitorSleepInterval = 60;
	private int monitorMaxSleepInterval = 180;
	private int monitorPercentageDecay = 20;

	private int monitorExpireSeconds = 30;
	private int refreshLocationTimeout = 4;

	private int notificationDrawableId = android.R.drawable.star_on;
	private boolean geofencingEnabled = true;
	private int geofencingLocationFetchRetries = 3;
	private boolean enableLocalPushes = true;
	/**
	 * Starts as true, so a freshly created config fails shouldStart until setStopped(false) is
	 * called.
	 */
	private boolean stopped = true;
	private boolean demoModeOn = false;
	private boolean waitForReady = false;
	private boolean gcmKeepAliveEnabled = true;
	private boolean moatEnabled = false;
	private String adUrl = null;
	private boolean enableDebugLog = false;
	private String strategyType = "original";
	/**
	 * Drawn once, when the object is first constructed. A config read back from the cache keeps
	 * its stored value because deserialization skips field initializers, so the secret changes
	 * only when no cached copy is read.
	 */
	private String notificationSecret = UUID.randomUUID().toString();

	public String getAdUrl() {
		return adUrl;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public boolean getEnableDebugLog() {
		return enableDebugLog;
	}

	public void setEnableDebugLog(boolean enableDebugLog) {
		this.enableDebugLog = enableDebugLog;
	}

	// /////////////////////////////////////////////////////////////////////////
	// singleton + factory methods
	// /////////////////////////////////////////////////////////////////////////

	private M2MSvcConfig() {
	}

	/**
	 * Never reads the file itself; until load has run in this process it returns null.
	 */
	synchronized public static M2MSvcConfig getInstance() {
		return M2MSvcConfig.instance;
	}

	/**
	 * Only the first call touches the disk; later calls return the same instance. If the file is
	 * absent or reading it yields null, a default instance is created, and it is not written to
	 * disk until save is called.
	 */
	synchronized public static M2MSvcConfig load(Context context) {
		if (null == M2MSvcConfig.instance) {
			final File cacheFile = M2MSvcConfig.getCacheFile(context.getApplicationContext());
			if (cacheFile.exists()) {
				M2MSvcConfig.instance = (M2MSvcConfig) IoUtil.readObject(cacheFile);
			}
			if (null == M2MSvcConfig.instance)
				M2MSvcConfig.instance = new M2MSvcConfig();
		}
		return M2MSvcConfig.instance;
	}

	/**
	 * Writes this object, which is not necessarily the singleton. It holds the same class lock as
	 * load, so a save cannot overlap a first load.
	 */
	public M2MSvcConfig save(Context context) {
		synchronized (M2MSvcConfig.class) {
			IoUtil.writeObject(M2MSvcConfig.getCacheFile(context.getApplicationContext()), this);
			return this;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// accessors
	// /////////////////////////////////////////////////////////////////////////

	public void setInitInterval(final int init_interval) {
		this.initInterval = init_interval;
	}

	public int getInitInterval() {
		return this.initInterval;
	}

	public boolean isForeground() {
		return this.foreground;
	}

	/**
	 * Returning this lets calls chain, for example setForeground(true).setSessionTime(15).
	 */
	public M2MSvcConfig setForeground(final boolean foreground) {
		this.foreground = foreground;
		return this;
	}

	public M2MSvcConfig setBackground(final boolean background) {
		this.background = background;
		return this;
	}

	public int getSessionTime() {
		return this.sessionTime;
	}

	public M2MSvcConfig setSessionTime(final int in_store_time) {
		this.sessionTime = in_store_time;
		return this;
	}
	
	public M2MSvcConfig setDecisionInterval(final int decisionInterval) {
		this.decisionInterval = decisionInterval;
		return this;
	}

	public M2MSvcConfig setIBeaconCooldown(final int iBeaconCooldown) {
		this.iBeaconCooldown = iBeaconCooldown;
		return this;
	}

	public int getFeralBeaconCooldown() {
		return feralBeaconCooldown;
	}

	public void setFeralBeaconCooldown(final int feralBeaconCooldown) {
		this.feralBeaconCooldown = feralBeaconCooldown;
	}

	public List<String> getProximityUuids() {
		return this.proximityUuids;
	}

	public String getInstanceId() {
		return this.instanceId;
	}

	public M2MSvcConfig setInstanceId(final String instance_id) {
		this.instanceId = instance_id;
		return this;
	}

	public String getInstanceIdSignature() {
		return this.instanceIdSignature;
	}

	public M2MSvcConfig setInstanceIdSignature(final String instance_id_signature) {
		this.instanceIdSignature = instance_id_signature;
		return this;
	}

	public int getMonitorSessionTime() {
		return monitorSessionTime;
	}

	public void setMonitorSessionTime(final int monitorSessionTime) {
		this.monitorSessionTime = monitorSessionTime;
	}

	public int getMonitorSleepInterval() {
		return monitorSleepInterval;
	}

	public void setMonitorSleepInterval(final int monitorSleepInterval) {
		this.monitorSleepInterval = monitorSleepInterval;
	}

	public int getGeofencingLocationFetchRetries() {
		return this.geofencingLocationFetchRetries;
	}

	public void setGeofencingLocationFetchRetries(final int geofencingLocationFetchRetries) {
		this.geofencingLocationFetchRetries = geofencingLocationFetchRetries;
	}

	public int getNotificationDrawableId() {
		return this.notificationDrawableId;
	}

	public boolean isOptedInForGeofencing() {
		return this.geofencingEnabled;
	}

	public void setGeofencingEnabled(final boolean geofencingEnabled) {
		this.geofencingEnabled = geofencingEnabled;
	}

	public boolean isOptedInForPush() {
		return this.enableLocalPushes;
	}

	public void setEnableLocalPushes(final boolean localPushesEnabled) {
		this.enableLocalPushes = localPushesEnabled;
	}

	public boolean isWaitForReady() {
		return this.waitForReady;
	}

	public void setWaitForReady(final boolean waitForReady) {
		this.waitForReady = waitForReady;
	}

	public boolean isStopped() {
		return this.stopped;
	}

	public void setStopped(final boolean stopped) {
		this.stopped = stopped;
	}

	public boolean isDemoModeOn() {
		return this.demoModeOn;
	}

	public void setDemoModeOn(final boolean demoModeOn)
	{
		this.demoModeOn = demoModeOn;
	}

	public boolean isGcmKeepAliveEnabled() {
		return this.gcmKeepAliveEnabled;
	}

	public String getPublisherUserId() {
		return this.publisherUserId;
	}

	public String getApplicationUuid() {
		return this.applicationUuid;
	}

	public void setApplicationUuid(String applicationUuid) {
		this.applicationUuid = applicationUuid;
	}

	// /////////////////////////////////////////////////////////////////////////
	// internal lifecycle methods
	// /////////////////////////////////////////////////////////////////////////

	public void onStart(final Context context) {
	}

	public void onStop(final Context context) {
	}

	public long getServerTimeOffset() {
		return this.server_time_offset;
	}

	public void setServerTimeOffset(final long offset) {
		this.server_time_offset = offset;
	}

	public String getStrategyType() {
		return this.strategyType;
	}

	public void setStrategyType(final String strategyType) {
		this.strategyType = strategyType;
	}
	
	public List<IBeacon> getBeaconsList() {
		return beaconsList;
	}

	public List<CP_Location>  getLocationsList() {
		return locationsList;
	}
	
	public int getInStoreRangingTime() {
		return inStoreRangingTime;
	}

	public void setInStoreRangingTime(final int in_store_ranging_time) {
		this.inStoreRangingTime = in_store_ranging_time;
	}

	public String getNotificationSecret()
	{
		return this.notificationSecret;
	}

	/**
	 * Resolves through the application context, so the same file is found whatever context is
	 * passed. The system may clear the cache directory, after which load starts again from the
	 * defaults.
	 */
	private static File getCacheFile(final Context context) {
		final File cache_dir = context.getApplicationContext().getCacheDir();
		return new File(cache_dir, M2MSvcConfig.cacheFileName);
	}

    public int getMonitorExpireSeconds() {
        return monitorExpireSeconds;
    }

    public void setMonitorExpireSeconds(final int monitorExpireSeconds) {
        this.monitorExpireSeconds = monitorExpireSeconds;
    }

    public int getRefreshLocationTimeout() {
        return this.refreshLocationTimeout;
    }

    public void setRefreshLocationTimeout(final int refresh_location_timeout)
    {
        this.refreshLocationTimeout = refresh_location_timeout;
    }

    public void setDidEverStart(boolean didEverStart) {
        this.didEverStart = didEverStart;
    }

    /**
     * Returns true only when all three conditions hold. With the defaults (stopped true,
     * didEverStart false, instanceId null) it returns false; it needs setStopped(false),
     * setDidEverStart(true) and a non-null setInstanceId. The instance id is logged on every call.
     */
    public boolean shouldStart() {
        Log.verbose(logTag, "M2M Service Config SHOULD START " + this.instanceId);
        return !isStopped() && didEverStart && this.instanceId != null;
    }

	public int getMonitorMaxSleepInterval() {
		return monitorMaxSleepInterval;
    }


	public void setMonitorMaxSleepInterval(int monitorMaxSleepInterval) {
		this.monitorMaxSleepInterval = monitorMaxSleepInterval;
    }


	public int getMonitorPercentageDecay() {
		return monitorPercentageDecay;
	}


	public void setMonitorPercentageDecay(int monitorPercentageDecay) {
		this.monitorPercentageDecay = monitorPercentageDecay;
    }


	public boolean isWebviewDebugging() {
		return webviewDebugging;
	}


	public void setWebviewDebugging(boolean webviewDebugging) {
		this.webviewDebugging = webviewDebugging;
	}

	public boolean isMoatEnabled() {
		return this.moatEnabled;
	}

	public void setMoatEnabled(final boolean moatEnabled) {
		this.moatEnabled = moatEnabled;
	}
}
