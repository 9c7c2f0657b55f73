package com.talvato.android.quinoa.lib.visit;

/**
 * Whether a location can be used.
 */
public enum VisitLocationStatus {
    LOCATION_OK,
    OUTSIDE_SUPPORTED_AREA,
    LOW_ACCURACY,
    NO_LOCATION
}
