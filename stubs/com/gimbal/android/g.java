// Stand-in for the shrunk Gimbal place manager: monitoring is a flag; each location fed in while monitoring is passed to the place event listeners.
package com.gimbal.android;

import android.location.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class g {
    private static g instance;
    private final List<f> listeners = new CopyOnWriteArrayList<f>();
    private boolean monitoring;

    private g() {
    }

    public static synchronized g getInstance() {
        if (instance == null) {
            instance = new g();
        }
        return instance;
    }

    public void addListener(f listener) {
        listeners.add(listener);
    }

    public void removeListener(f listener) {
        listeners.remove(listener);
    }

    /**
     * Only sets a flag in this stub, whereas Gimbal's place manager starts real place monitoring.
     */
    public void startMonitoring() {
        monitoring = true;
    }

    public void stopMonitoring() {
        monitoring = false;
    }

    public void updateLocation(double latitude, double longitude, float accuracy, long time) {
        if (!monitoring) {
            return;
        }
        Location location = new Location("gimbal");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        for (f listener : listeners) {
            listener.onLocationDetected(location);
        }
    }
}
