package com.zalsavo.faar.service.location;

import android.location.Location;

/**
 * One location fix: where, how accurate (metres) and when (epoch ms).
 */
public class LocationFix {
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    public final long timestamp;

    public LocationFix(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        this.timestamp = location.getTime();
    }
}
