/*
 * Binds each manager type to a provider that calls the matching AppManager getter. An injected
 * field therefore receives the object the application holds, created on first use if needed, and
 * code calling the getters directly shares that same object.
 */
package com.MeltaRa.app;

import android.content.Context;

import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.LiveFeedDBManager;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.manager.EnvironmentConfigManager;
import com.MeltaRa.manager.SLAccountManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.network.NetworkModule;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;

/**
 * RoboGuice module (named in the roboguice_modules array): @Inject fields get the application's
 * single instance of each manager.
 */
public class AppModule extends AbstractModule {

    private final AppManager mApp;

    public AppModule(Context context) {
        // The cast succeeds only when the application class is AppManager; otherwise constructing
        // the module throws ClassCastException.
        mApp = (AppManager) context.getApplicationContext();
    }

    @Override
    protected void configure() {
        // Providers rather than instance bindings keep configure() from building any manager; each
        // is created only when an injection or a direct getter call first needs it. Every
        // injection of a type goes through the synchronized getter, so it gets the one shared
        // instance.
        bind(SLFlurryManager.class).toProvider(new Provider<SLFlurryManager>() {
            public SLFlurryManager get() { return mApp.getmFlurryManager(); }
        });
        bind(ScanListDBManager.class).toProvider(new Provider<ScanListDBManager>() {
            public ScanListDBManager get() { return mApp.getmDBManager(); }
        });
        bind(SLBuildConfigManager.class).toProvider(new Provider<SLBuildConfigManager>() {
            public SLBuildConfigManager get() { return mApp.getmBuildConfigManager(); }
        });
        bind(LanguageManager.class).toProvider(new Provider<LanguageManager>() {
            public LanguageManager get() { return mApp.getmLanguageManager(); }
        });
        bind(SLAccountManager.class).toProvider(new Provider<SLAccountManager>() {
            public SLAccountManager get() { return mApp.getmAccountManager(); }
        });
        bind(LiveFeedDBManager.class).toProvider(new Provider<LiveFeedDBManager>() {
            public LiveFeedDBManager get() { return mApp.getLiveFeedDBManager(); }
        });
        bind(EnvironmentConfigManager.class).toProvider(new Provider<EnvironmentConfigManager>() {
            public EnvironmentConfigManager get() { return mApp.getmEnvironmentConfigManager(); }
        });
        bind(NetworkModule.class).toProvider(new Provider<NetworkModule>() {
            public NetworkModule get() { return mApp.getmNetWorkModule(); }
        });
    }
}
