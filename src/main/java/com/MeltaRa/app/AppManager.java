package com.MeltaRa.app;

import android.app.Application;

/**
 * The application object named in the manifest; screens reach the shared managers through it.
 */
public class AppManager extends Application {

    private static AppManager instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public AppManager getInstance() {
        return instance;
    }
}
