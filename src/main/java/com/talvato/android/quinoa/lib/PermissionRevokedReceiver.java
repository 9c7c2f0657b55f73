package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.content.Intent;

/**
 * A permission the collection needs was taken away: the SDK stops until it is started again.
 */
public class PermissionRevokedReceiver extends BaseReceiver {

    public PermissionRevokedReceiver() {
        super("PermissionRevokedReceiver");
    }

    @Override
    public void receive(Context context, Intent intent) {
        tracer.traceProductionDebugLog("Permission revoked, stopping Sense360");
        Sense360Internal.stop(context);
    }
}
