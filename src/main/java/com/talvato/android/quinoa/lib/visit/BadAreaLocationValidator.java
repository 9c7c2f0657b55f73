package com.talvato.android.quinoa.lib.visit;

import android.location.Location;

/**
 * Tells whether a location lies in the area the SDK collects in (the United States: the lower
 * 48 states, Alaska, Hawaii), and, when a limit is given, whether it is accurate enough.
 */
public class BadAreaLocationValidator {

    /**
     * {minLatitude, maxLatitude, minLongitude, maxLongitude}
     */
    private static final double[][] SUPPORTED_AREAS = {
            {24.396308, 49.384358, -124.848974, -66.885444},
            {51.214183, 71.365162, -179.148909, -129.979511},
            {18.910361, 22.235600, -160.247100, -154.806773}
    };

    public VisitLocationStatus validate(Location location, Float maxAccuracyMeters) {
        if (location == null) {
            return VisitLocationStatus.NO_LOCATION;
        }
        if (maxAccuracyMeters != null && (!location.hasAccuracy() || location.getAccuracy() > maxAccuracyMeters)) {
            return VisitLocationStatus.LOW_ACCURACY;
        }
        for (double[] area : SUPPORTED_AREAS) {
            if (location.getLatitude() >= area[0] && location.getLatitude() <= area[1]
                    && location.getLongitude() >= area[2] && location.getLongitude() <= area[3]) {
                return VisitLocationStatus.LOCATION_OK;
            }
        }
        return VisitLocationStatus.OUTSIDE_SUPPORTED_AREA;
    }
}
