package com.nortafen.m2m.internal.geofence;

import android.content.Context;

import com.nortafen.m2m.internal.IoUtil;

import java.io.File;
import java.io.Serializable;

/**
 * Geofence and location settings, filled from /publisher/init and kept in the cache directory.
 * Distances are meters, times seconds unless the name says otherwise.
 */
public class Config implements Serializable {
    private static final long serialVersionUID = 1L;

    private static transient Config instance;
    private transient Context context;

    /** Interval of the background location updates. */
    public int sleepIntervalSecs = 300;
    public boolean useGoogleGeofences = false;
    /** Radius of a location the server sends without one, in feet. */
    public double defaultRadius = 500;
    /** Loitering delay before a dwell. */
    public int geofenceDelaySecs = 60;
    public int dwellSeconds = 0;

    public int highAccuracyDistance;
    public int highAccuracySleep = 300;
    public int normalSleep = 300;
    public int stoppedDistance;
    public int topOppsDistance;
    public int desiredAccuracy;
    public int desiredAccuracyTimeout = 10;
    public int maxHighAccuracyPingCount = 15;
    /** Distance moved before the nearby locations are fetched again. */
    public int minDistanceLocationUpdate = 1000;
    /** Time before the nearby locations are fetched again. */
    public int minTimeLocationUpdate = 900;
    public int geofenceExpiryInterval = 3600000;
    public int geofenceSyncExpiryInterval = 60;

    private SniffAndTellConfig sniffAndTellConfig = new SniffAndTellConfig();

    public static synchronized Config getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            Object stored = IoUtil.readObject(cacheFile(appContext));
            instance = stored instanceof Config ? (Config) stored : new Config();
            instance.context = appContext;
        }
        return instance;
    }

    private static File cacheFile(Context context) {
        return new File(context.getCacheDir(), Config.class.getCanonicalName());
    }

    public void save() {
        synchronized (Config.class) {
            IoUtil.writeObject(cacheFile(context), this);
        }
    }

    public SniffAndTellConfig getSniffAndTellConfig() {
        return sniffAndTellConfig;
    }

    public void setSniffAndTellConfig(SniffAndTellConfig sniffAndTellConfig) {
        this.sniffAndTellConfig = sniffAndTellConfig;
    }
}
