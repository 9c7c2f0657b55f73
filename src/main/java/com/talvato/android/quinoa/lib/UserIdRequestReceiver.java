/*
 * Appends this app's saved user id, its creation timestamp and, when present, its advertising id
 * info to the result extras of the ordered broadcast that UserIdGuardReceiver sends with
 * ACTION_GET_USER_ID. Each receiver in the chain copies five parallel string lists out of the
 * result bundle, adds its own entries and writes them back. UserIdResultReceiver, the final
 * receiver, therefore sees one entry per app that had a user id. Index i of the id list matches
 * index i of the timestamp list, and the three ad lists line up with one another in the same way.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Broadcast receiver used to get User Identifier, receivers of this broadcast will
 * add their user identifier to the broadcast which sets extra values to the result.
 * The broadcast will finish receiving data from other apps then the results will be processed
 */
public class UserIdRequestReceiver extends BaseReceiver {

    @SuppressWarnings("WeakerAccess")
    public static final String TAG = "UserIdRequestReceiver";
    /**
     * Intent action that the guard broadcasts; receivers registered for it join the ordered chain.
     */
    public static final String ACTION_GET_USER_ID = "com.talvato.intent.action.GET_USER_ID";

    public UserIdRequestReceiver() {
        super(TAG);
    }

    @Override
    public void receive(Context context, Intent intent) {
        tracer.trace("Running UserId Request");
        // Get initial data from result extras
        ArrayList<String> userIds = new ArrayList<>();
        ArrayList<String> userIdTimestamps = new ArrayList<>();
        ArrayList<String> adUserIds = new ArrayList<>();
        ArrayList<String> adUserTrackingLimitEnabledValues = new ArrayList<>();
        ArrayList<String> adUserIdTimestamps = new ArrayList<>();
        // Passing true makes getResultExtras create an empty bundle when none exists yet, so the
        // first receiver in the chain starts from empty lists.
        Bundle resultExtras = getResultExtras(true);
        // Both keys must be present or the earlier entries are not copied, and the puts below then
        // overwrite them with only this app's data.
        if (hasValidUserIdData(resultExtras)) {
            userIds.addAll(resultExtras.getStringArrayList(UserIdResultReceiver.EXTRA_USER_IDS));
            userIdTimestamps.addAll(resultExtras.getStringArrayList(UserIdResultReceiver.EXTRA_USER_ID_TIMESTAMPS));
        }
        if (hasValidAdUserIdData(resultExtras)) {
            adUserIds.addAll(resultExtras.getStringArrayList(UserIdResultReceiver.EXTRA_AD_USER_IDS));
            adUserTrackingLimitEnabledValues.addAll(resultExtras.getStringArrayList(UserIdResultReceiver.EXTRA_LIMIT_AD_TRACKING_ENABLED_VALUES));
            adUserIdTimestamps.addAll(resultExtras.getStringArrayList(UserIdResultReceiver.EXTRA_AD_USER_ID_TIMESTAMPS));
        }

        // Add app specific data
        QuinoaContext quinoaContext = getQuinoaContext(context);
        UserDataManager userDataManager = getUserDataManager(quinoaContext);
        // Without a user id this app adds nothing, not even advertising info it may have stored.
        if (userDataManager.hasUserId()) {
            String id = userDataManager.getUserId();
            tracer.trace("Adding " + id + " to list");
            userIds.add(id);
            // added timestamps so we can pick the oldest id if >1 apps have one
            String creationTimestamp = String.valueOf(userDataManager.getCreationTimestamp());
            userIdTimestamps.add(creationTimestamp);
            if (userDataManager.hasAdvertisingInfo()) {
                // Add AD user id
                String adUserId = userDataManager.getAdUserId();
                tracer.trace("Adding AD " + adUserId + " to list");
                // The ad timestamp added below reuses the user id's creation timestamp, so ad
                // entries are ranked by the age of the user id.
                adUserIds.add(adUserId);
                // Add LAT
                String limitAdTracking = String.valueOf(userDataManager.isLimitAdTrackingEnabled());
                adUserTrackingLimitEnabledValues.add(limitAdTracking);
                // Add AD user Id timestamp
                adUserIdTimestamps.add(creationTimestamp);
            }
        }

        // Add new data to result extras
        resultExtras.putStringArrayList(UserIdResultReceiver.EXTRA_USER_IDS, userIds);
        resultExtras.putStringArrayList(UserIdResultReceiver.EXTRA_USER_ID_TIMESTAMPS, userIdTimestamps);
        // AD User Info
        resultExtras.putStringArrayList(UserIdResultReceiver.EXTRA_AD_USER_IDS, adUserIds);
        resultExtras.putStringArrayList(UserIdResultReceiver.EXTRA_LIMIT_AD_TRACKING_ENABLED_VALUES, adUserTrackingLimitEnabledValues);
        resultExtras.putStringArrayList(UserIdResultReceiver.EXTRA_AD_USER_ID_TIMESTAMPS, adUserIdTimestamps);
        // Hands the enlarged bundle to the next receiver in the ordered chain, and finally to the
        // result receiver.
        setResultExtras(resultExtras);
    }


    private boolean hasValidUserIdData(Bundle bundle) {
        boolean isValid = bundle != null &&
                bundle.containsKey(UserIdResultReceiver.EXTRA_USER_IDS) &&
                bundle.containsKey(UserIdResultReceiver.EXTRA_USER_ID_TIMESTAMPS);
        return isValid;
    }

    private boolean hasValidAdUserIdData(Bundle bundle) {
        boolean isValid = bundle != null &&
                bundle.containsKey(UserIdResultReceiver.EXTRA_AD_USER_IDS) &&
                bundle.containsKey(UserIdResultReceiver.EXTRA_LIMIT_AD_TRACKING_ENABLED_VALUES) &&
                bundle.containsKey(UserIdResultReceiver.EXTRA_AD_USER_ID_TIMESTAMPS);
        return isValid;
    }

    /**
     * Package-private factories so a subclass can supply other instances.
     */
    QuinoaContext getQuinoaContext(Context context) {
        return new QuinoaContext(context);
    }

    UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        return userDataManager;
    }

}
