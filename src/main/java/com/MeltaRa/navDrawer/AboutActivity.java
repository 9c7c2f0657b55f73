/*
 * Shows the about screen inside the shared drawer, with the build's version name filled into the
 * version string. Tapping the terms line opens EulaActivity with KEY_LAUNCH_MODE set to false.
 */
package com.MeltaRa.navDrawer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.MeltaRa.BuildConfig;
import com.MeltaRa.R;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;

/**
 * About the app: name, version, what it does, and its terms of use (read-only).
 */
public class AboutActivity extends NavigationDrawerBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// The drawer is built after setContentView because onCreateDrawer adds its panel to the
		// content view that call filled.
		super.onCreateDrawer(savedInstanceState, this);
		setTitle(getStringResource(R.string.title_about));

		((TextView) findViewById(R.id.about_version))
				.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
		findViewById(R.id.about_terms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchActivity(EulaActivity.class, EulaActivity.KEY_LAUNCH_MODE, false);
			}
		});
		mFlurryManager.logPageView("about");
	}
}
