/*
 * Handles the FORCE_START and FORCE_STOP broadcasts. Stop goes through Sense360Internal.stop.
 * Start either asks the running collector to restart or, when the SDK is not started, runs the
 * same ServiceController checks as Sense360.start before marking the SDK started and starting
 * CollectorService. Any other action is only logged as a warning.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.content.Intent;

/**
 * Starts or stops the SDK when the server says it is active or not (FORCE_START / FORCE_STOP).
 */
public class RestartReceiver extends BaseReceiver {

    public static final String ACTION_FORCE_START = "com.talvato.android.quinoa.lib.intent.action.FORCE_START";
    public static final String ACTION_FORCE_STOP = "com.talvato.android.quinoa.lib.intent.action.FORCE_STOP";

    public RestartReceiver() {
        super("RestartReceiver");
    }

    @Override
    public void receive(Context context, Intent intent) {
        // Uses the application context, so the QuinoaContext doesn't hold the receiver's
        // short-lived context.
        QuinoaContext quinoaContext = new QuinoaContext(context.getApplicationContext());
        SdkManager sdkManager = new SdkManager(quinoaContext);
        if (ACTION_FORCE_STOP.equals(intent.getAction())) {
            tracer.trace("Force stop");
            Sense360Internal.stop(context);
        } else if (ACTION_FORCE_START.equals(intent.getAction())) {
            Intent collectorIntent = quinoaContext.createIntent(CollectorService.class);
            if (sdkManager.isSdkStarted()) {
                tracer.trace("Force restart");
                // When the SDK is already started, the collector is started again with
                // EXTRA_FORCE_RESTART and the start checks are skipped.
                collectorIntent.putExtra(CollectorService.EXTRA_FORCE_RESTART, true);
            } else {
                UserDataManager userDataManager = new UserDataManager(quinoaContext);
                int status = new ServiceController(quinoaContext, userDataManager, new DeviceServices(quinoaContext),
                        new PermissionChecker(new PermissionUtils(), false)).canStartService();
                tracer.trace("Force start: " + status);
                if (status != ServiceController.START_OK) {
                    // Any non-zero status leaves the SDK not started and starts no service. For
                    // example, status 6 is returned when only coarse location is granted.
                    return;
                }
                // The started flag is saved before the service is started.
                sdkManager.setSdkStarted(true);
            }
            quinoaContext.startService(collectorIntent);
        } else {
            tracer.traceWarning("Unknown action " + intent.getAction());
        }
    }
}
