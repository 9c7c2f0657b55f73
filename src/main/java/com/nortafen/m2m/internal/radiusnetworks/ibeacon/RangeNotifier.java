package com.nortafen.m2m.internal.radiusnetworks.ibeacon;

import java.util.Collection;

/**
 * Told, on the main thread, of the beacons of a ranged region that were just seen.
 */
public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<IBeacon> beacons, Region region);
}
