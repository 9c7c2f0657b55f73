package com.zalsavo.faar.service.location.provider;

import com.zalsavo.faar.service.location.LocationFix;

/**
 * Receives the fixes a LocationProvider lets through.
 */
public interface LocationConsumer {
    void onLocationFix(LocationFix fix);
}
