package com.nortafen.m2m.internal.network;

/**
 * POST /beacon/wild: beacons of unknown uuids seen in a ranging session (with the session's
 * range times, added by PostNetworkTask).
 */
public class IBeaconNotifyWildNetTask extends IBeaconNotifyNetTask {
    @Override
    public String getPath() {
        return "/beacon/wild";
    }
}
