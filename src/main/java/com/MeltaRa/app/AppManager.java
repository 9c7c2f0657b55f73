/*
 * Keeps one instance of each app-wide manager. Each is created on first request by its
 * synchronized getter and given the application as its context, so screens and the injection
 * module share the same objects for the life of the process. onCreate stores the application in a
 * static field and starts an advertising-id request. The id arrives later on the main thread and
 * is passed to the SDK's device info. No manager is built in onCreate itself.
 */
package com.MeltaRa.app;

import android.app.Application;

import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.device.PlayServicesManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.LiveFeedDBManager;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.manager.EnvironmentConfigManager;
import com.MeltaRa.manager.SLAccountManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.network.NetworkModule;

/**
 * The application object named in the manifest; screens reach the shared managers through it
 * (one instance of each, made on first use; the RoboGuice module hands out the same ones).
 */
public class AppManager extends Application {

    /**
     * Static so it outlives any screen; it stays null until onCreate has run.
     */
    private static AppManager instance;

    private SLFlurryManager mFlurryManager;
    private ScanListDBManager mDBManager;
    private SLBuildConfigManager mBuildConfigManager;
    private LanguageManager mLanguageManager;
    private SLAccountManager mAccountManager;
    private LiveFeedDBManager mLiveFeedDBManager;
    private EnvironmentConfigManager mEnvironmentConfigManager;
    private NetworkModule mNetWorkModule;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the request starts, so getInstance already returns this object when the
        // listener below runs.
        instance = this;
        // the SDK's device info registers the user with the server once it learns the advertising id
        new PlayServicesManager(this, new PlayServicesManager.SLPlayServicesListener() {
            @Override
            public void onUpdatedAdvertisingId(String advertisingId, boolean isAdTrackingLtd) {
                // AppManager.this is needed because a plain this here would be the anonymous
                // listener, not a Context.
                SDKManager.getInstance(AppManager.this).getDeviceInfo()
                        .onUpdatedAdvertisingId(advertisingId, isAdTrackingLtd);
            }
        }).requestAdvertisingId();
    }

    public AppManager getInstance() {
        return instance;
    }

    /**
     * Every getter below follows this pattern. The method locks the application object, so two
     * threads asking at once cannot both see null and build two managers. Once built, the same
     * instance is returned until the process ends.
     */
    public synchronized SLFlurryManager getmFlurryManager() {
        if (mFlurryManager == null) {
            mFlurryManager = new SLFlurryManager(this);
        }
        return mFlurryManager;
    }

    public synchronized ScanListDBManager getmDBManager() {
        if (mDBManager == null) {
            mDBManager = new ScanListDBManager(this);
        }
        return mDBManager;
    }

    public synchronized SLBuildConfigManager getmBuildConfigManager() {
        if (mBuildConfigManager == null) {
            mBuildConfigManager = new SLBuildConfigManager(this);
        }
        return mBuildConfigManager;
    }

    public synchronized LanguageManager getmLanguageManager() {
        if (mLanguageManager == null) {
            mLanguageManager = new LanguageManager(this);
        }
        return mLanguageManager;
    }

    public synchronized SLAccountManager getmAccountManager() {
        if (mAccountManager == null) {
            mAccountManager = new SLAccountManager(this);
        }
        return mAccountManager;
    }

    public synchronized LiveFeedDBManager getLiveFeedDBManager() {
        if (mLiveFeedDBManager == null) {
            mLiveFeedDBManager = new LiveFeedDBManager(this);
        }
        return mLiveFeedDBManager;
    }

    public synchronized EnvironmentConfigManager getmEnvironmentConfigManager() {
        if (mEnvironmentConfigManager == null) {
            mEnvironmentConfigManager = new EnvironmentConfigManager(this);
        }
        return mEnvironmentConfigManager;
    }

    public synchronized NetworkModule getmNetWorkModule() {
        if (mNetWorkModule == null) {
            mNetWorkModule = new NetworkModule(this);
        }
        return mNetWorkModule;
    }
}
