/*
 * Runs last in the ordered user id broadcast and reads the parallel lists that each request
 * receiver filled. It picks the entry with the smallest creation timestamp and saves that id and
 * timestamp locally. It then does the same for advertising info, using the ad lists' own
 * timestamps. Finally it calls goAsync and starts an AdvertisingInfoChecker with the pending
 * result.
 */
package com.talvato.android.quinoa.lib;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Broadcast receiver used to process User Identifier, decides which one is the correct
 * one and saves it to the device to be used when collecting data.
 */
public class UserIdResultReceiver extends BaseReceiver {

    @SuppressWarnings("unused")
    private static final String TAG = "UserIdResultReceiver";

    // general result extras
    public static final String EXTRA_USER_IDS = "extra_user_ids";
    public static final String EXTRA_USER_ID_TIMESTAMPS = "extra_user_id_timestamps";

    // ads result extras
    public static final String EXTRA_AD_USER_IDS = "extra_ad_user_ids";
    /**
     * Parallel to EXTRA_AD_USER_IDS and EXTRA_AD_USER_ID_TIMESTAMPS, holding "true" or "false"
     * strings.
     */
    public static final String EXTRA_LIMIT_AD_TRACKING_ENABLED_VALUES = "extra_limit_ad_tracking_enabled_values";
    public static final String EXTRA_AD_USER_ID_TIMESTAMPS = "extra_ad_user_id_timestamps";

    public UserIdResultReceiver() {
        super(TAG);
    }

    /**
     * goAsync, used below, needs API level 11.
     */
    @TargetApi(11)
    @Override
    public void receive(Context context, Intent intent) {
        tracer.trace("Running UserId Result");

        // Get data from result extras
        Bundle resultExtras = getResultExtras(true);
        // If the lists are missing or empty, nothing is saved and goAsync is never called.
        if (hasValidUserIdData(resultExtras)) {
            ArrayList<String> userIds = resultExtras.getStringArrayList(EXTRA_USER_IDS);
            ArrayList<String> userIdTimestamps = resultExtras.getStringArrayList(EXTRA_USER_ID_TIMESTAMPS);
            // Saves the oldest user identifier discovered.
            int idx = getIndexWithOldestUserId(userIdTimestamps);
            if (idx != -1) {
                String id = userIds.get(idx);
                String creationTimestamp = userIdTimestamps.get(idx);
                final QuinoaContext quinoaContext = getQuinoaContext(context);
                UserDataManager userDataManager = getUserDataManager(quinoaContext);
                tracer.trace("Saving " + id + " created at " + creationTimestamp + " as the oldest one");
                // saveUserId strips spaces, lowercases the id and stores the given timestamp
                // rather than the current time, so the oldest creation time carries over to this
                // app.
                userDataManager.saveUserId(id, Long.parseLong(creationTimestamp));

                // Also save the oldest AD user Id
                if (hasValidAdUserIdData(resultExtras)) {
                    ArrayList<String> adUserIds = resultExtras.getStringArrayList(EXTRA_AD_USER_IDS);
                    ArrayList<String> limitAdTrackingValues = resultExtras.getStringArrayList(EXTRA_LIMIT_AD_TRACKING_ENABLED_VALUES);
                    ArrayList<String> adUserTimestampIds = resultExtras.getStringArrayList(EXTRA_AD_USER_ID_TIMESTAMPS);

                    // Chosen separately from idx, using the ad timestamp list, so the saved ad
                    // info can come from a different entry than the saved user id.
                    int adUserIdx = getIndexWithOldestUserId(adUserTimestampIds);
                    if (adUserIdx != -1) {
                        String adUserId = adUserIds.get(adUserIdx);
                        // parseBoolean gives true only for "true" in any letter case; any other
                        // value gives false.
                        boolean isLimitAdTrackingEnabled = Boolean.parseBoolean(limitAdTrackingValues.get(adUserIdx));

                        tracer.trace("Saving "+adUserId+" and limitAdTrackingEnabled = "+isLimitAdTrackingEnabled);
                        userDataManager.saveAdvertisingInfo(adUserId, isLimitAdTrackingEnabled);
                    }
                }

                // goAsync lets the broadcast stay pending after receive returns; the handle it
                // returns is passed to the checker.
                BroadcastReceiver.PendingResult result = goAsync();
                AdvertisingInfoChecker checker = getAdvertisingInfoChecker(quinoaContext, userDataManager, getDeviceServices(quinoaContext), result);
                checker.start();
            }
        }

    }

    private boolean hasValidUserIdData(Bundle bundle) {
        boolean isValid = bundle != null &&
                bundle.containsKey(EXTRA_USER_IDS) &&
                bundle.containsKey(EXTRA_USER_ID_TIMESTAMPS);
        return isValid;
    }

    private boolean hasValidAdUserIdData(Bundle bundle) {
        boolean isValid = bundle != null &&
                bundle.containsKey(EXTRA_AD_USER_IDS) &&
                bundle.containsKey(EXTRA_LIMIT_AD_TRACKING_ENABLED_VALUES) &&
                bundle.containsKey(EXTRA_AD_USER_ID_TIMESTAMPS);
        return isValid;
    }




    /**
     * Returns the index of the smallest timestamp, or -1 for an empty list; for example
     * ["500","200","200","900"] gives 1, because the tie at index 2 is not smaller. A value that
     * is not a number throws NumberFormatException.
     */
    private int getIndexWithOldestUserId(ArrayList<String> userIdTimestamps) {
        int result = -1;
        if (userIdTimestamps.size() > 0) {
            long oldestTimestamp = Long.parseLong(userIdTimestamps.get(0));
            result = 0;
            for (int idx = 1; idx < userIdTimestamps.size(); idx++) {
                long currentTimestamp = Long.parseLong(userIdTimestamps.get(idx));
                if (currentTimestamp < oldestTimestamp) {
                    oldestTimestamp = currentTimestamp;
                    result = idx;
                }
            }
        }
        return result;
    }

    QuinoaContext getQuinoaContext(Context context) {
        return new QuinoaContext(context);
    }

    UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }

    DeviceServices getDeviceServices(QuinoaContext quinoaContext) {
        return new DeviceServices(quinoaContext);
    }

    /**
     * Package-private factories so a subclass can supply other collaborators.
     */
    AdvertisingInfoChecker getAdvertisingInfoChecker(QuinoaContext quinoaContext, UserDataManager userDataManager, DeviceServices deviceServices, BroadcastReceiver.PendingResult result) {
        AdvertisingInfoChecker checker = new AdvertisingInfoChecker(quinoaContext, deviceServices, userDataManager, result);
        return checker;
    }


}
