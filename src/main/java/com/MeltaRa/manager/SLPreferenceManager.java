/*
 * Wraps the default SharedPreferences with a getter and setter per setting, and every write here
 * is committed synchronously with commit(). A single instance is kept per application context
 * through getInstance. Building it records the running version code, so hasAppVersionCodeChanged
 * tells whether this run follows an upgrade. Each getter uses either a caller-supplied default or
 * a fixed one, and that decides what a never-written key reads as.
 */
package com.MeltaRa.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * The app's stored settings and counters (the default shared preferences), one instance per
 * application.
 */
public class SLPreferenceManager {

	private static final String KEY_APP_VERSION_CODE = "app_version_code";

	/**
	 * Shared by all callers; replaced only when getInstance is given a different application
	 * context, and guarded by that method's synchronization.
	 */
	private static SLPreferenceManager sInstance;

	private final Context mContext;
	private final SharedPreferences mPreferences;

	/**
	 * True when this process runs a version code other than the one stored by the previous run
	 * (an upgrade). A first install has nothing stored and counts as no change.
	 */
	public boolean hasAppVersionCodeChanged;

	public static synchronized SLPreferenceManager getInstance(Context context) {
		// Keying on the application context keeps the instance from holding an activity; every
		// activity of the app maps to the same context and so gets the same instance.
		Context appContext = context.getApplicationContext();
		// A different application context rebuilds the instance and reruns the version check
		// below, which then finds the code the previous instance stored.
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new SLPreferenceManager(appContext);
		}
		return sInstance;
	}

	private SLPreferenceManager(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int current;
		try {
			// If the package can't be found, current becomes -1, the same value that marks
			// "nothing stored" in the check below.
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			current = -1;
		}
		int stored = mPreferences.getInt(KEY_APP_VERSION_CODE, -1);
		// Examples: stored 41 and current 42 give true; stored -1 (first install) gives false;
		// stored 42 and current 42 give false.
		hasAppVersionCodeChanged = stored != -1 && stored != current;
		// The current code is written at once, so only the first instance built after an upgrade
		// sees a change; any later instance finds its own value stored and reports false.
		mPreferences.edit().putInt(KEY_APP_VERSION_CODE, current).commit();
	}

	// ---- EULA and launch

	public void setEulaAgreed() {
		mPreferences.edit().putBoolean("eula_agreed", true).commit();
	}

	public boolean getEulaAgreed() {
		return mPreferences.getBoolean("eula_agreed", false);
	}

	/**
	 * The default comes from the caller, so what a fresh install reads is decided at each call
	 * site.
	 */
	public int getAppLaunchCount(int defaultValue) {
		return mPreferences.getInt("app_launch_count", defaultValue);
	}

	public void setAppLaunchCount(int value) {
		mPreferences.edit().putInt("app_launch_count", value).commit();
	}

	public boolean getNeedUpdateCheck() {
		return mPreferences.getBoolean("need_update_check", false);
	}

	public void setNeedUpdateCheck(boolean value) {
		mPreferences.edit().putBoolean("need_update_check", value).commit();
	}

	// ---- counts

	public int getAppScanCount(int defaultValue) {
		return mPreferences.getInt("app_scan_count", defaultValue);
	}

	public void setAppScanCount(int value) {
		mPreferences.edit().putInt("app_scan_count", value).commit();
	}

	public int getAppRateCount(int defaultValue) {
		return mPreferences.getInt("app_rate_count", defaultValue);
	}

	public void setAppRateCount(int value) {
		mPreferences.edit().putInt("app_rate_count", value).commit();
	}

	public boolean isScanOnce() {
		return mPreferences.getBoolean("scan_once", false);
	}

	public void setScanOnce(boolean value) {
		mPreferences.edit().putBoolean("scan_once", value).commit();
	}

	public boolean getSurveyJustLaunched() {
		return mPreferences.getBoolean("survey_just_launched", false);
	}

	public void setSurveyJustLaunched(boolean value) {
		mPreferences.edit().putBoolean("survey_just_launched", value).commit();
	}

	public int getSurveyLauchLimit(int defaultValue) {
		return mPreferences.getInt("survey_launch_limit", defaultValue);
	}

	public void setSurveyLauchLimit(int value) {
		mPreferences.edit().putInt("survey_launch_limit", value).commit();
	}

	// ---- scanner and screens

	/** True until the scanner target has been looked at once (the first call answers true). */
	public boolean isScannerTargetFirstTime() {
		// Reading the flag also clears it. The first call returns true and commits false, and
		// every later call returns false, so a call made only to check uses up the first time.
		boolean firstTime = mPreferences.getBoolean("scanner_target_first_time", true);
		if (firstTime) {
			mPreferences.edit().putBoolean("scanner_target_first_time", false).commit();
		}
		return firstTime;
	}

	public String getScannerTargetName() {
		// Returns an empty string, not null, when no name has been set.
		return mPreferences.getString("scanner_target_name", "");
	}

	public void setScannerTargetName(String value) {
		mPreferences.edit().putString("scanner_target_name", value).commit();
	}

	public boolean getAudioIsOn() {
		// Audio reads as on for a key that was never written.
		return mPreferences.getBoolean("audio_on", true);
	}

	public void setAudioIsOn(boolean value) {
		mPreferences.edit().putBoolean("audio_on", value).commit();
	}

	/**
	 * Unlike the other screen flags here, the default is supplied by the caller.
	 */
	public boolean getBrowserPromptIsOn(boolean defaultValue) {
		return mPreferences.getBoolean("browser_prompt_on", defaultValue);
	}

	public void setBrowserPromptIsOn(boolean value) {
		mPreferences.edit().putBoolean("browser_prompt_on", value).commit();
	}

	public boolean isQRcardIntroShown() {
		return mPreferences.getBoolean("qrcard_intro_shown", false);
	}

	/**
	 * One-way flag: nothing in this class sets it back to false.
	 */
	public void setQRcardIntroShown() {
		mPreferences.edit().putBoolean("qrcard_intro_shown", true).commit();
	}

	public boolean getLivefeedIntroShown() {
		return mPreferences.getBoolean("livefeed_intro_shown", false);
	}

	public void setLivefeedIntroShown() {
		// One-way flag: nothing in this class sets it back to false.
		mPreferences.edit().putBoolean("livefeed_intro_shown", true).commit();
	}

	public boolean getPostRecommendsIsOn() {
		// Reads as on until it is turned off.
		return mPreferences.getBoolean("post_recommends_on", true);
	}

	public void setPostRecommendsIsOn(boolean value) {
		mPreferences.edit().putBoolean("post_recommends_on", value).commit();
	}

	public boolean getWebviewErrorBrowserRedirectDialogIsOn() {
		return mPreferences.getBoolean("webview_error_redirect_dialog_on", false);
	}

	public void setWebviewErrorBrowserRedirectDialogIsOn(boolean value) {
		mPreferences.edit().putBoolean("webview_error_redirect_dialog_on", value).commit();
	}

	// ---- QR card

	public String getQRCardContent() {
		// Null when no card content is stored, unlike the contact fields below, which read as
		// empty strings.
		return mPreferences.getString("qrcard_content", null);
	}

	public void setQRCardContent(String value) {
		mPreferences.edit().putString("qrcard_content", value).commit();
	}

	public String getQRCardContactFirstName() {
		return mPreferences.getString("qrcard_contact_firstname", "");
	}

	public void setQRCardContactFirstName(String value) {
		mPreferences.edit().putString("qrcard_contact_firstname", value).commit();
	}

	public String getQRCardContactLastName() {
		return mPreferences.getString("qrcard_contact_lastname", "");
	}

	public void setQRCardContactLastName(String value) {
		mPreferences.edit().putString("qrcard_contact_lastname", value).commit();
	}

	public String getQRCardContactMobileNumber() {
		return mPreferences.getString("qrcard_contact_mobilenumber", "");
	}

	public void setQRCardContactMobileNumber(String value) {
		mPreferences.edit().putString("qrcard_contact_mobilenumber", value).commit();
	}

	public String getQRCardContactEmail() {
		return mPreferences.getString("qrcard_contact_email", "");
	}

	public void setQRCardContactEmail(String value) {
		mPreferences.edit().putString("qrcard_contact_email", value).commit();
	}

	public String getQRCardContactAddress() {
		return mPreferences.getString("qrcard_contact_address", "");
	}

	public void setQRCardContactAddress(String value) {
		mPreferences.edit().putString("qrcard_contact_address", value).commit();
	}

	public String getQRCardContactCompany() {
		return mPreferences.getString("qrcard_contact_company", "");
	}

	public void setQRCardContactCompany(String value) {
		mPreferences.edit().putString("qrcard_contact_company", value).commit();
	}

	public String getQRCardContactJobTitle() {
		return mPreferences.getString("qrcard_contact_jobtitle", "");
	}

	public void setQRCardContactJobTitle(String value) {
		mPreferences.edit().putString("qrcard_contact_jobtitle", value).commit();
	}

	// ---- Facebook

	public boolean didFacebookLoginOnce() {
		return mPreferences.getBoolean("facebook_login_once", false);
	}

	public void setDidFacebookLoginOnce(boolean value) {
		mPreferences.edit().putBoolean("facebook_login_once", value).commit();
	}

	public boolean getFaceBookProfileSent() {
		return mPreferences.getBoolean("facebook_profile_sent", false);
	}

	public void setFaceBookProfileSent() {
		// One-way: only ever set to true here.
		mPreferences.edit().putBoolean("facebook_profile_sent", true).commit();
	}

	public void setFacebookLinkScanHistory(boolean value) {
		// This class has only a setter for this key and no getter.
		mPreferences.edit().putBoolean("facebook_link_scan_history", value).commit();
	}

	public boolean getBackupScansFlag() {
		return mPreferences.getBoolean("backup_scans", false);
	}

	public void setBackupScansFlag(boolean value) {
		mPreferences.edit().putBoolean("backup_scans", value).commit();
	}

	public String getFaceBookToken() {
		// Null means signed out; NavigationDrawerBaseActivity also treats an empty token as signed
		// out.
		return mPreferences.getString("facebook_token", null);
	}

	public void setFaceBookToken(String value) {
		// Putting null removes the key, so the getter returns its null default again.
		mPreferences.edit().putString("facebook_token", value).commit();
	}

	// ---- Twitter

	public String getTwitterToken() {
		return mPreferences.getString("twitter_token", null);
	}

	public void setTwitterToken(String value) {
		mPreferences.edit().putString("twitter_token", value).commit();
	}

	public String getTwitterSecret() {
		return mPreferences.getString("twitter_secret", null);
	}

	public void setTwitterSecret(String value) {
		mPreferences.edit().putString("twitter_secret", value).commit();
	}

	public void removeTwitterCredentials() {
		// Both keys are removed in one commit, so the token and the secret are cleared together.
		mPreferences.edit().remove("twitter_token").remove("twitter_secret").commit();
	}

	public boolean isTwitterBrandFollowed() {
		return mPreferences.getBoolean("twitter_brand_followed", false);
	}

	public void setTwitterBrandFollowed(boolean value) {
		mPreferences.edit().putBoolean("twitter_brand_followed", value).commit();
	}

	public boolean getTwitterProfileSent() {
		return mPreferences.getBoolean("twitter_profile_sent", false);
	}

	public void setTwitterProfileSent() {
		mPreferences.edit().putBoolean("twitter_profile_sent", true).commit();
	}
}
