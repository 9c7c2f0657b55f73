/*
 * Shows the settings screen and keeps its toggles in step with SLPreferenceManager. onCreate reads
 * the stored values into the sound toggle, the optional browser prompt toggle and the scanner
 * target row, and wires the survey and help rows. onResume snapshots the toggle states, and
 * onPause writes the current states back, logging an analytics event only for a value that differs
 * from that snapshot. The scanner target is chosen in ScannerSelect through
 * startActivityForResult, and the returned name is saved on pause. onCreate also logs base64 SHA
 * digests of a named package's signatures at debug level.
 */
package com.MeltaRa.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;

import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.HelpActivity;
import com.MeltaRa.navDrawer.SurveyActivity;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.sharing.facebook.FacebookListener;
import com.MeltaRa.view.SLToggleButton;
import com.MeltaRa.view.SettingItemView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SettingsActivity extends NavigationDrawerBaseActivity implements FacebookActivity, FacebookListener
{
	private static org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(SettingsActivity.class);

	private SLFlurryManager mFlurryManager;

	private SLPreferenceManager mPreferenceManager;
	private int mScannerTargetID;
	private String mScannerTargetName;

	/**
	 * Request codes compared against requestCode in onActivityResult.
	 */
	private int GET_SCANNER_TARGET = 456;
	private int SURVEY_PAGE = 457;

	private AbsListView.LayoutParams mOldRewardsLayoutParams;
	private SettingItemView mPostToFacebookSetting;
	private SLToggleButton mPostToFacebookToggleButton;
	/**
	 * The entrance fields hold the toggle states captured in onResume; onPause compares against
	 * them to decide whether to log a change event.
	 */
	private boolean entrancePostRecommendsSetting;

	private SLToggleButton soundToggleButton;
	private boolean entranceSoundSetting;

	private SLToggleButton browserPromptToggleButton;
	private boolean entranceBrowserPromptSetting;
	public static final String KEY_BROWSER_PROMPT_CONFIG = "browser_prompt_config";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		super.onCreateDrawer(savedInstanceState, this);

		// Must be set before the do helpers below, which read stored values from it.
		mPreferenceManager = SLPreferenceManager.getInstance(this);
		mFlurryManager = new SLFlurryManager(this);

		// Logs the signature digests, failing quietly to a debug log entry.
		doSomeWeirdFacebookThing();

		doSoundToggle();
		doShowUrl();
		doScannerTarget();
		// Registers this activity for Facebook callbacks; both callback methods below are empty.
		registerFacebookListener(this);

		doSurvey();
		doHelp();
		refreshSettings();
	}

	private void doHelp()
	{
		findViewById(R.id.setting_help).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				launchActivity(HelpActivity.class, "type", "help_faq");
			}
		});
	}

	private void doSurvey()
	{
		findViewById(R.id.profile_survey).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				launchActivity(SurveyActivity.class);
			}
		});
	}

	// After Survey finishes
	public void refreshSettings()
	{
	}

	private void doScannerTarget()
	{
		final SettingItemView scannerSetting = (SettingItemView) findViewById(R.id.select_scanner);
		// Row shown only when the string resource flag reads true. Otherwise mScannerTargetName
		// stays null, so onPause stores no target name.
		if (LanguageManager.isStringSetTrue(this, R.string.conf_scanner_target_enabled))
		{
			mScannerTargetName = mPreferenceManager.getScannerTargetName();
			// A stored name that is null or unknown resolves to the target_laser default.
			mScannerTargetID = ScannerSelect.getScannerIDbyName(mScannerTargetName, SettingsActivity.this);
			scannerSetting.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent data = new Intent();
					data.setClass(SettingsActivity.this, ScannerSelect.class);
					startActivityForResult(data, GET_SCANNER_TARGET);
				}
			});
		}
		else
		{
			scannerSetting.setVisibility(View.GONE);
			mScannerTargetName = null;
		}
	}

	private void doShowUrl()
	{
		// show-url-prompt_setting
		SettingItemView mShowUrlSetting = (SettingItemView) findViewById(R.id.show_url_prompt);
		// getExtras returns null when the intent carries no extras; the resulting
		// NullPointerException is caught, so the prompt row stays hidden.
		boolean showBrowserPrompt = false;
		try {
			showBrowserPrompt = getIntent().getExtras().getBoolean(KEY_BROWSER_PROMPT_CONFIG);
		} catch (NullPointerException npe) {}

		if (showBrowserPrompt)
		{
			browserPromptToggleButton = mShowUrlSetting.getToggleButton();
			boolean isOn = mPreferenceManager.getBrowserPromptIsOn(false);
			browserPromptToggleButton.setChecked(isOn);
		}
		else
		{
			mShowUrlSetting.setVisibility(View.GONE);
			// Null marks the prompt row as hidden; onResume and onPause skip it then.
			browserPromptToggleButton = null;
		}

	}

	private void doSoundToggle()
	{
		SettingItemView mSoundSetting = (SettingItemView) findViewById(R.id.audio_setting);
		soundToggleButton = mSoundSetting.getToggleButton();
		// When the row has no toggle button, no stored value is applied.
		if (soundToggleButton != null)
		{
			boolean isOn = mPreferenceManager.getAudioIsOn();
			soundToggleButton.setChecked(isOn);
		}
	}

	private void doSomeWeirdFacebookThing()
	{
		// Add code to print out the key hash
		try
		{
			// A missing package raises NameNotFoundException, which is logged below.
			PackageInfo info = getPackageManager().getPackageInfo("com.facebook.samples.hellofacebook", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures)
			{
				// Each signature's bytes get their own digest, encoded with Base64 DEFAULT flags,
				// which add a trailing line break.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				LOGGER.debug(Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			LOGGER.debug("error doing something with the facebook sdk", ex);
		}
		catch (NoSuchAlgorithmException ex)
		{
			LOGGER.debug("error doing something with the facebook sdk", ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is not checked. If ScannerSelect closes without a choice there is no data
		// intent, so both fields keep their values.
		if (requestCode == GET_SCANNER_TARGET && data != null && data.getExtras() != null)
		{
			// A missing id extra reads as 0.
			mScannerTargetID = data.getExtras().getInt(ScannerSelect.KEY_SCANNER_TARGET_ID);
			mScannerTargetName = data.getStringExtra(ScannerSelect.KEY_SCANNER_TARGET_NAME);
		}
		else if (requestCode == SURVEY_PAGE)
			refreshSettings();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFacebookLogin()
	{
	}

	@Override
	public void onFacebookLogout()
	{
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		mFlurryManager.logPageView("settings");

		// The state at entry, compared with the state at pause.
		entranceSoundSetting = soundToggleButton.isChecked();
		

        if ( mPostToFacebookToggleButton != null )
            ;
        
		if (browserPromptToggleButton != null)
			entranceBrowserPromptSetting = browserPromptToggleButton.isChecked();
	}

	@Override
    protected void onPause()
    {
		// The sound state is written on every pause, but the event is logged only on a change;
		// entering with sound off and leaving with it on logs true.
		boolean soundChecked = soundToggleButton.isChecked();
		mPreferenceManager.setAudioIsOn(soundChecked);
		if (soundChecked != entranceSoundSetting) {
			mFlurryManager.logSettingChangeEvent("sound_setting_changed",soundChecked);
		}

        if (browserPromptToggleButton != null)
        {
        	boolean browserPromptChecked = browserPromptToggleButton.isChecked();
					mPreferenceManager.setBrowserPromptIsOn(browserPromptChecked);
					if ( browserPromptChecked != entranceBrowserPromptSetting) {
						mFlurryManager.logSettingChangeEvent("web_prompt_setting_changed", browserPromptChecked);
					}
        }
        // Null when the scanner target feature is disabled, so nothing is written.
        if (mScannerTargetName != null)
            mPreferenceManager.setScannerTargetName(mScannerTargetName);

        super.onPause();  
    }

	/**
	 * Returns the id resolved from preferences in onCreate or the one returned last by
	 * ScannerSelect.
	 */
	public int getScannerID()
	{
		return mScannerTargetID;
	}

}
