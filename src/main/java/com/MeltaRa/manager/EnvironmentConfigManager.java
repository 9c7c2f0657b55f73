package com.MeltaRa.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;

/**
 * The server environment chosen in the developer preferences ("production", "staging" or
 * "development") and the service URLs that go with it.
 */
public class EnvironmentConfigManager {

	private static final String ENV_PRODUCTION = "production";
	private static final String ENV_STAGING = "staging";
	private static final String ENV_DEVELOPMENT = "development";

	private static final String KEY_ENVIRONMENT = "sl_environment";

	private static final String LIVE_FEED_PATH = "/livefeed/feed";

	private final SharedPreferences mPreferences;

	@Inject
	public EnvironmentConfigManager(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Stores the environment; an unknown or empty name selects production. */
	public void setEnvironment(String environment) {
		if (!ENV_STAGING.equals(environment) && !ENV_DEVELOPMENT.equals(environment)) {
			environment = ENV_PRODUCTION;
		}
		mPreferences.edit().putString(KEY_ENVIRONMENT, environment).commit();
	}

	private String getEnvironment() {
		return mPreferences.getString(KEY_ENVIRONMENT, ENV_PRODUCTION);
	}

	/** The live-feed service of the current environment (no query string). */
	public String getAppLiveFeedUrl() {
		String environment = getEnvironment();
		if (ENV_STAGING.equals(environment)) {
			return "http://staging.barcodes.example" + LIVE_FEED_PATH;
		} else if (ENV_DEVELOPMENT.equals(environment)) {
			return "http://dev.barcodes.example" + LIVE_FEED_PATH;
		}
		return "http://barcodes.example" + LIVE_FEED_PATH;
	}
}
