package com.talvato.android.quinoa.lib;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * The test helpers of this package for the tests of other SDK packages.
 */
public final class SenseStartTestAccess {

    private SenseStartTestAccess() {
    }

    public static Application freshApp(int sdkInt) {
        return SdkTestSupport.freshApp(sdkInt);
    }

    /** A started SDK with a user id and this config. */
    public static Application startedApp(int sdkInt, SensorConfigSettings config) throws IOException {
        Application app = SdkTestSupport.freshApp(sdkInt);
        QuinoaContext quinoaContext = new QuinoaContext(app);
        new SdkManager(quinoaContext).setSdkStarted(true);
        new UserDataManager(quinoaContext).saveUserId("user-7");
        if (config != null) {
            SdkTestSupport.saveConfig(app, config);
        }
        return app;
    }

    public static void runCollector(Intent intent) throws Exception {
        SenseStartTest.runCollector(intent);
    }

    public static <T extends Service> T runTask(Application app, Class<T> serviceClass, String tag) throws Exception {
        return SdkTestSupport.runTask(app, serviceClass, tag);
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        SdkTestSupport.await(condition);
    }

    public static void startStandIn() {
        SdkTestSupport.startStandIn();
    }
}
