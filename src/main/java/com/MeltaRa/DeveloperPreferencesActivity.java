/*
 * Shows the developer preference screen and applies the chosen environment. The change listener is
 * registered in onResume and removed in onPause, so changes are handled only while this screen is
 * in front. A change to the environment key updates that item's summary and passes the new value
 * to EnvironmentConfigManager.
 */
package com.MeltaRa;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.MeltaRa.manager.EnvironmentConfigManager;

import roboguice.activity.RoboPreferenceActivity;

public class DeveloperPreferencesActivity extends RoboPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference mListPreference;
	private EnvironmentConfigManager environmentConfigManager;

	@Override
	protected void onCreate(Bundle uiState) {
		super.onCreate(uiState);

		addPreferencesFromResource(R.xml.developer_preferences);

		environmentConfigManager = new EnvironmentConfigManager(this);

		// Set default summary for the ListPreference item
		ListPreference listPreference = (ListPreference) findPreference("developer_preference_environment");
		// getEntry gives the display label of the stored value, while later updates in
		// UpdateEnvironment show the raw stored value instead.
		listPreference.setSummary(listPreference.getEntry());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// GET PreferenceScreen from the current PreferenceActivity
		PreferenceScreen pscr = this.getPreferenceScreen();

		// REGISTER ON SharedPreferenceChange Listener.
		// It is used to monitor changes to the SharedPreference settings,
		// by calling the onSharedPreferenceChanged method.
		pscr.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		PreferenceScreen pscr = this.getPreferenceScreen();
		pscr.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the environment key is acted on; any other key falls through the switch with no
		// effect.
		switch (key) {
			case "developer_preference_environment" :
				Log.i("MeltaraDevPreferences", key + " changed to " + sharedPreferences.getString(key,"") );
				UpdateEnvironment(key);
				break;
		}
	}

    private void UpdateEnvironment(String key) {
		// The value is reread from the default shared preferences; an unset key yields an empty
		// string, which is still passed to setEnvironment.
		String envSelection = PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
		// update our summary
		ListPreference listPreference = (ListPreference) findPreference("developer_preference_environment");
		listPreference.setSummary(envSelection);

		//update the environment
		environmentConfigManager.setEnvironment(envSelection);
	}
	
}
