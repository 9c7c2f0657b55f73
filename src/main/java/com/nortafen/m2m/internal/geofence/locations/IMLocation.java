package com.nortafen.m2m.internal.geofence.locations;

import android.location.Location;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A point the SDK works with: a device fix, or a server location (with id, radius in meters
 * and its serialized CP_Location as data).
 */
public class IMLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    public double latitude;
    public double longitude;
    public int radius;
    public float accuracy;
    public long time;
    public byte[] data;
    public long locationId;

    public IMLocation(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        this.radius = (int) location.getAccuracy();
        this.time = location.getTime();
    }

    public IMLocation(double latitude, double longitude, int radius, byte[] data) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.data = data;
        this.time = System.currentTimeMillis();
    }

    /**
     * A copy to send as the user's position, stamped now.
     */
    public IMLocation copyAtUserLocation() {
        IMLocation copy = new IMLocation(latitude, longitude, radius, data);
        copy.accuracy = accuracy;
        copy.locationId = locationId;
        return copy;
    }

    public Location toLocation() {
        Location location = new Location("m2m");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    public float distanceTo(IMLocation other) {
        float[] d = new float[1];
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, d);
        return d[0];
    }

    /**
     * Server locations are the same when their ids are; fixes (id 0) when their points are.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IMLocation)) {
            return false;
        }
        IMLocation that = (IMLocation) o;
        if (locationId != 0 || that.locationId != 0) {
            return locationId == that.locationId;
        }
        return latitude == that.latitude && longitude == that.longitude;
    }

    @Override
    public int hashCode() {
        return locationId != 0 ? Long.valueOf(locationId).hashCode() : Arrays.hashCode(new double[] {latitude, longitude});
    }

    @Override
    public String toString() {
        return "IMLocation #" + locationId + " " + latitude + "," + longitude + " r=" + radius;
    }
}
