package com.talvato.android.quinoa.lib;

import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.visit.BadAreaLocationValidator;
import com.talvato.android.quinoa.lib.visit.VisitLocationStatus;
import com.talvato.android.quinoa.lib.visitannotator.demographic.external.DemographicData;

/**
 * Manages user data
 */
public class UserDataManager {

    @SuppressWarnings("WeakerAccess")
    static final String USER_STORE = "QuinoaUser";
    @SuppressWarnings("WeakerAccess")
    static final String USER_ID_KEY = "user_email";
    @SuppressWarnings("WeakerAccess")
    static final String USER_ID_CREATION_TIMESTAMP_KEY = "user_email_creation_timestamp";
    @SuppressWarnings("WeakerAccess")
    static final String DEMOGRAPHIC_DATA_KEY = "demographic_data";
    @SuppressWarnings("WeakerAccess")
    static final String AD_USER_ID_KEY = "ad_user_id";
    @SuppressWarnings("WeakerAccess")
    static final String AD_LIMIT_TRACKING_ENABLED_KEY = "ad_limit_tracking_enabled";
    static final String PHONE_IS_LOCATED_IN_US = "phone_is_located_in_us";
    static final String THIRD_PARTY_USER_ID = "third_party_user_id";

    private SharedPreferences preferences;

    public UserDataManager(QuinoaContext quinoaContext) {
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(USER_STORE);
    }

    /**
     * Save the user identifier passed in as a parameter to the device.
     * @param id The user identifier associated to the Sense360 user
     * @return True if it saved the user identifier, false otherwise.
     */
    public boolean saveUserId(String id) {
        return saveUserId(id, System.currentTimeMillis());
    }

    boolean saveUserId(String id, long createdAt) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_ID_KEY, id.replaceAll(" ", "").toLowerCase());
        editor.putLong(USER_ID_CREATION_TIMESTAMP_KEY, createdAt);
        return editor.commit();
    }

    /**
     * Removes the user identifier
     */
    public void removeUserId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(USER_ID_KEY);
        editor.remove(USER_ID_CREATION_TIMESTAMP_KEY);
        editor.commit();
    }

    /**
     * Get the user identifier associated to the Sense360 user
     * @return String representing the user identifier
     */
    public String getUserId() {
        return preferences.getString(USER_ID_KEY, "");
    }

    /**
     * Does this data manager have a user id
     * @return
     */
    public boolean hasUserId() {
        return !TextUtils.isEmpty(getUserId());
    }

    /**
     * Save demographic data
     * @param demographicData The demographic data to save
     * @return True if it saved the demographic data, false otherwise.
     */
    public boolean saveDemographicData(DemographicData demographicData) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DEMOGRAPHIC_DATA_KEY, GlobalGson.INSTANCE.toJson(demographicData));
        return editor.commit();
    }

    /**
     * Get the demographic data associated to the Sense360 user
     * @return A DemographicData object
     */
    public DemographicData getDemographicData() {
        String demographicDataJson = preferences.getString(DEMOGRAPHIC_DATA_KEY, "{}");
        return GlobalGson.INSTANCE.fromJson(demographicDataJson, DemographicData.class);
    }

    /**
     * Save AD User Id & Tracking
     *
     * @param adUserId
     * @param limitAdTrackingEnabled - true if limit ad tracking is enabled
     * @return True if it saved the Ad User Id, false otherwise.
     */
    public boolean saveAdvertisingInfo(String adUserId, boolean limitAdTrackingEnabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AD_USER_ID_KEY, adUserId);
        editor.putBoolean(AD_LIMIT_TRACKING_ENABLED_KEY, limitAdTrackingEnabled);
        return editor.commit();
    }

    /**
     * Get the Advertising User Id associated to the device
     *
     * @return String representing the Advertising User Identifier
     */
    public String getAdUserId() {
        return preferences.getString(AD_USER_ID_KEY, "");
    }

    /**
     * Is limit ad tracking enabled, defaults to false if not set
     *
     * @return true if limit ad tracking is enabled
     */
    public boolean isLimitAdTrackingEnabled() {
        return preferences.getBoolean(AD_LIMIT_TRACKING_ENABLED_KEY, false);
    }

    /**
     * Has device got Advertising info
     *
     * @return
     */
    public boolean hasAdvertisingInfo() {
        return preferences.contains(AD_USER_ID_KEY) && preferences.contains(AD_LIMIT_TRACKING_ENABLED_KEY);
    }

    /**
     * Save a third party user Id
     *
     * @param thirdPartyUserId
     * @return True if it saved the Third party Id, false otherwise.
     */
    public boolean saveThirdPartyUserId(String thirdPartyUserId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(THIRD_PARTY_USER_ID, thirdPartyUserId);
        return editor.commit();
    }

    /**
     * Get the Third Part User Id
     *
     * @return String representing the Third Party user Identifier
     */
    public String getThirdPartyUserId() {
        return preferences.getString(THIRD_PARTY_USER_ID, "");
    }

    /**
     * Get the timestamp for when the User ID was created
     *
     * @return
     */
    long getCreationTimestamp() {
        return preferences.getLong(USER_ID_CREATION_TIMESTAMP_KEY, 0);
    }

    /**
     * Saved whether the user is in the US data or not
     *
     * @param isUnitedStates
     * @return
     */
    boolean saveIsInUnitedStates(Boolean isUnitedStates) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PHONE_IS_LOCATED_IN_US, isUnitedStates);
        return editor.commit();
    }

    /**
     * Gets whether the user is in the united state or not
     *
     * @return
     */
    public boolean getIsInUnitedStates() {
        return preferences.getBoolean(PHONE_IS_LOCATED_IN_US, false);
    }

    /**
     * Update supported country
     *
     * @param location
     */
    public void updateIsInUnitedStateFromLocation(Location location, BadAreaLocationValidator badAreaLocationValidator) {
        saveIsInUnitedStates(badAreaLocationValidator.validate(location, null) == VisitLocationStatus.LOCATION_OK);
    }


}
