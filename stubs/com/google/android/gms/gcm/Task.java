// Stand-in for Play services GCM's Task: what a scheduled task runs and with which settings.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    final String serviceName;
    final String tag;
    final boolean updateCurrent;
    final boolean persisted;
    final int requiredNetwork;
    final boolean requiresCharging;
    final Bundle extras;

    Task(String serviceName, String tag, boolean updateCurrent, boolean persisted, int requiredNetwork, boolean requiresCharging, Bundle extras) {
        if (serviceName == null || tag == null) {
            throw new IllegalArgumentException("A task needs a service and a tag");
        }
        this.serviceName = serviceName;
        this.tag = tag;
        this.updateCurrent = updateCurrent;
        this.persisted = persisted;
        this.requiredNetwork = requiredNetwork;
        this.requiresCharging = requiresCharging;
        this.extras = extras;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
