// Stand-in for the shrunk Gimbal place event listener: told of each location the place manager takes in.
package com.gimbal.android;

import android.location.Location;

public abstract class f {
    public void onLocationDetected(Location location) {
    }
}
