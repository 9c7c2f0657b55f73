/*
 * Checks that setting the developer environment preference to staging updates its summary at once.
 * It also checks that EnvironmentConfigManager then returns the staging live feed URL, and that
 * the value is stored under the same key in the default shared preferences.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.MeltaRa.manager.EnvironmentConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeveloperPreferencesActivityTest {

    @Test
    public void choosingAnEnvironmentSwitchesTheServersAndTheSummary() {
        DeveloperPreferencesActivity activity = Robolectric.buildActivity(DeveloperPreferencesActivity.class).setup().get();
        ListPreference environment = (ListPreference) activity.findPreference("developer_preference_environment");
        assertEquals("Production", environment.getSummary());

        // setValue stores the value in the default shared preferences, where
        // EnvironmentConfigManager and the last assertion read it back.
        environment.setValue("staging");

        assertEquals("staging", environment.getSummary());
        assertEquals("http://staging.barcodes.example/livefeed/feed", new EnvironmentConfigManager(activity).getAppLiveFeedUrl());
        assertEquals("staging", PreferenceManager.getDefaultSharedPreferences(activity).getString("developer_preference_environment", ""));
    }
}
