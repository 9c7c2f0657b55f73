/*
 * Runs on a background thread to compare the device's current advertising id and limit-ad-tracking
 * flag with the values UserDataManager has stored, then updates the stored identity. run() takes
 * exactly one of four paths: generate a new user id, re-save the current user id, save the ad info
 * for the first time, or do nothing. It is given a broadcast PendingResult and always finishes it,
 * which completes the owning receiver's asynchronous broadcast.
 */
package com.talvato.android.quinoa.lib;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * AdvertisingIdChecker is responsible for checking if the advertising identifier has changed or not.
 * <p>
 * In case the advertising identifier has changed, a new user id is created for the SDK.
 */
public class AdvertisingInfoChecker extends Thread {

    /**
     * Subtracted from the stored creation timestamp whenever the user id is saved again, so a
     * stored 10000 becomes 9000.
     */
    private static final int TIME_DELTA_MS = 1000;
    private static final Tracer TRACER = new Tracer("AdvertisingInfoChecker");

    private QuinoaContext quinoaContext;
    private DeviceServices deviceServices;
    private UserDataManager userDataManager;
    private BroadcastReceiver.PendingResult pendingResult;

    /**
     * Constructor
     */
    public AdvertisingInfoChecker(QuinoaContext quinoaContext, DeviceServices deviceServices, UserDataManager userDataManager, BroadcastReceiver.PendingResult pendingResult) {
        this.quinoaContext = quinoaContext;
        this.deviceServices = deviceServices;
        this.userDataManager = userDataManager;
        this.pendingResult = pendingResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void run() {
        TRACER.trace("Checking Advertising Info");
        try {
            // A null result skips every branch and leaves the stored data as it was.
            AdvertisingIdClient.Info advertisingIdInfo = deviceServices.getAdvertisingIdClientInfo(quinoaContext.getContext().getApplicationContext());
            if (advertisingIdInfo != null) {
                String advertisingId = advertisingIdInfo.getId();
                boolean limitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled();
                // The reset check runs first. If the ad id changed and tracking also switched to
                // unlimited, the user still gets a new id rather than reaching the next branch.
                if (shouldResetUserId(advertisingIdInfo)) {
                    String userId = deviceServices.generateAndSaveSenseId();
                    TRACER.trace("AdvertisingId Info changed, generating new user id " + userId);
                    TRACER.trace("Saving user id and " + advertisingId + " and limitAdTrackingEnabled = " + limitAdTrackingEnabled);
                    // The new id is saved with the previous creation time minus one second, not
                    // with the current time.
                    long creationTimestamp = userDataManager.getCreationTimestamp()-TIME_DELTA_MS;
                    userDataManager.saveUserId(userId, creationTimestamp);
                    userDataManager.saveAdvertisingInfo(advertisingId, limitAdTrackingEnabled);
                } else if(hasLimitAdTrackingEnabledChangedToFalse(advertisingIdInfo)) {
                    TRACER.trace("Saving " + advertisingId + " and limitAdTrackingEnabled = " + limitAdTrackingEnabled);
                    long creationTimestamp = userDataManager.getCreationTimestamp()-TIME_DELTA_MS;
                    // Keeps the same user id but saves it again, with its creation time also moved
                    // back by one second.
                    userDataManager.saveUserId(userDataManager.getUserId(), creationTimestamp);
                    userDataManager.saveAdvertisingInfo(advertisingId, limitAdTrackingEnabled);
                } else if (!userDataManager.hasAdvertisingInfo()) {
                    userDataManager.saveAdvertisingInfo(advertisingId, limitAdTrackingEnabled);
                    TRACER.trace("Saving " + advertisingId + " and limitAdTrackingEnabled = " + limitAdTrackingEnabled + " for the first time");
                } else {
                    TRACER.trace("Nothing has changed");
                }
            }

        } catch (Exception e) {
            TRACER.traceError(e);
        } finally {
            // finish() runs whether or not a step above throws.
            pendingResult.finish();
        }
    }

    /**
     * True only when ad info is already stored and either tracking changed from unlimited to
     * limited or the stored ad id differs from the current one. For example, stored limited=false
     * with current limited=true returns true even when the id is the same.
     */
    private boolean shouldResetUserId(AdvertisingIdClient.Info advertisingIdInfo) {
        // If limit ad tracking is enabled, we consider that the user has changed his ad id and we create a new user
        // Only change user id if Ad Info is present already
        return userDataManager.hasAdvertisingInfo()
                && ((!userDataManager.isLimitAdTrackingEnabled() && advertisingIdInfo.isLimitAdTrackingEnabled())
                    || !userDataManager.getAdUserId().equals(advertisingIdInfo.getId()));
    }

    /**
     * Covers the opposite direction: stored limited=true and current limited=false. A switch to
     * limited is handled by shouldResetUserId.
     */
    private boolean hasLimitAdTrackingEnabledChangedToFalse(AdvertisingIdClient.Info advertisingIdInfo) {
        return userDataManager.hasAdvertisingInfo()
                && userDataManager.isLimitAdTrackingEnabled()
                && !advertisingIdInfo.isLimitAdTrackingEnabled();
    }
}
