// Stand-in for Play services' LocationResult: reads the fix Android's LocationManager puts in a PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        // Reads the platform LocationManager extra, not the Play services result extra, so a
        // result holds one location.
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return new LocationResult(Collections.singletonList(location));
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
