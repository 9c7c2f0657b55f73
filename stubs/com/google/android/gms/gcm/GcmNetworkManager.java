// Stand-in for Play services GCM's GcmNetworkManager (real name; the shrunk b_2 under its public name).
package com.google.android.gms.gcm;

import android.content.Context;

public class GcmNetworkManager extends b_2 {
    private GcmNetworkManager(Context context) {
        super(context);
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(Task task) {
        a(task);
    }

    public void cancelTask(String tag, Class<?> service) {
        a(tag, service);
    }
}
