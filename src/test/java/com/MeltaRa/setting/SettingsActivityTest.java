/*
 * Drives the settings screen in two tests. The first flips the sound, URL-prompt and scanner
 * choices, feeds back a scanner pick the way ScannerSelect returns it, pauses the activity and
 * reads the choices back from SLPreferenceManager. The second checks that the URL-prompt row is
 * hidden without the KEY_BROWSER_PROMPT_CONFIG extra, and that the survey and help rows start
 * their activities.
 */
package com.MeltaRa.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.MeltaRa.R;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.HelpActivity;
import com.MeltaRa.navDrawer.SurveyActivity;
import com.MeltaRa.view.SettingItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Casts without checking, so an id whose view is not a SettingItemView fails with
     * ClassCastException.
     */
    private static SettingItemView row(Activity a, int id) {
        return (SettingItemView) a.findViewById(id);
    }

    @Test
    public void choicesAreSavedOnPause() {
        SLPreferenceManager prefs = SLPreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        // The stored sound flag is read first because the preferences may already hold either
        // value; after one click the test expects the opposite.
        boolean soundWas = prefs.getAudioIsOn();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.KEY_BROWSER_PROMPT_CONFIG, true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, start).setup();
        SettingsActivity settings = controller.get();

        row(settings, R.id.audio_setting).getToggleButton().performClick();
        // setChecked changes the toggle without a click, unlike the sound row above, yet the check
        // after pause still expects true to be stored.
        row(settings, R.id.show_url_prompt).getToggleButton().setChecked(true);
        row(settings, R.id.select_scanner).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(ScannerSelect.class.getName(), pick.getComponent().getClassName());
        // Hands the activity the result ScannerSelect sends on a tap, so the pick is applied
        // without running the picker itself.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra(ScannerSelect.KEY_SCANNER_TARGET_ID, R.drawable.target_square)
                .putExtra(ScannerSelect.KEY_SCANNER_TARGET_NAME, "target_square"));
        // Pausing is the step the test expects to write the choices; the assertions then read them
        // from the same preferences singleton.
        controller.pause();

        assertEquals(!soundWas, prefs.getAudioIsOn());
        assertEquals(true, prefs.getBrowserPromptIsOn(false));
        assertEquals("target_square", prefs.getScannerTargetName());
        assertEquals(R.drawable.target_square, settings.getScannerID());
    }

    @Test
    public void rowsOpenSurveyAndHelpAndThePromptRowNeedsTheHubsFlag() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Built without KEY_BROWSER_PROMPT_CONFIG, so the prompt row is expected to be GONE.
        assertEquals(View.GONE, settings.findViewById(R.id.show_url_prompt).getVisibility());

        // getNextStartedActivity consumes the queue, so the help check below sees only the start
        // that follows.
        settings.findViewById(R.id.profile_survey).performClick();
        assertEquals(SurveyActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.setting_help).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("help_faq", help.getStringExtra("type"));
    }
}
