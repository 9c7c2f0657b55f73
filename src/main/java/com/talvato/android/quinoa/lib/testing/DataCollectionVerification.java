/*
 * Runs one data-collection test. It gets the last location through the factory's location handler.
 * If there is one, UserDataManager updates its in-area flag with BadAreaLocationValidator, and a
 * testing notification shows the result. A missing location ends the run early with a failure
 * notification.
 */
package com.talvato.android.quinoa.lib.testing;

import android.location.Location;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.UserDataManager;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiFactory;
import com.talvato.android.quinoa.lib.visit.BadAreaLocationValidator;

/**
 * A data-collection testing run: reads the device's location and tells the outcome.
 */
public class DataCollectionVerification {

    private final QuinoaContext quinoaContext;

    public DataCollectionVerification(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * Reads the newest location, updates the collection-area flag from it and shows the outcome.
     */
    public void triggerLocationPulling() {
        Location location = new SenseGoogleApiFactory().getLocationClientHandler(quinoaContext).getLastLocation();
        if (location == null) {
            showNotification("No location available", false);
            return;
        }
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        userDataManager.updateIsInUnitedStateFromLocation(location, new BadAreaLocationValidator());
        // The flag is read back after the update, so the message reports the stored value.
        showNotification("Location received, in collection area: " + userDataManager.getIsInUnitedStates(), true);
    }

    public void showNotification(String message, boolean success) {
        // Every run uses the DATA_COLLECTION id, so a new result replaces the earlier testing
        // notification of this kind.
        new TestingNotifier(quinoaContext).show(TestingFeatureType.DATA_COLLECTION.getId(),
                "Data collection " + (success ? "verified" : "failed"), message);
    }
}
