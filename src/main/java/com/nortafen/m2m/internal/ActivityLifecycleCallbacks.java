package com.nortafen.m2m.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the host app's activities: the first one resumed brings the SDK to the foreground
 * (onForeground2), the last one stopped sends it to the background.
 */
class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private int started = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0 && !(activity instanceof M2MWebViewActivity)) {
            M2MServiceUtil.onForeground2(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        State.getInstance().setActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
        if (started <= 0) {
            started = 0;
            State.getInstance().setForeground(activity, false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
