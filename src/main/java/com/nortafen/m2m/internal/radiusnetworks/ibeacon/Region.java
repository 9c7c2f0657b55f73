/*
 * Describes a set of beacons to range and decides membership: matchesIBeacon compares the uuid
 * ignoring case and major and minor by value, with null as a wildcard, while equals and hashCode
 * use uniqueId alone.
 */
package com.nortafen.m2m.internal.radiusnetworks.ibeacon;

/**
 * Beacons with a proximity uuid and, when set, a major and minor; null parts match any value.
 */
public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public boolean matchesIBeacon(IBeacon beacon) {
        // E.g. a region with a uuid, major 1 and minor null matches any beacon of that uuid with
        // major 1, whatever its minor.
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }

    @Override
    public boolean equals(Object o) {
        // Two regions with the same uniqueId are equal even when their uuid, major or minor
        // differ.
        return o instanceof Region && ((Region) o).uniqueId.equals(uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "Region " + uniqueId + " " + proximityUuid + " " + major + " " + minor;
    }
}
