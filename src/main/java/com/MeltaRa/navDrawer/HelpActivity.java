/*
 * Picks the FAQ or the scanning title and text from the intent's type extra, builds the shared
 * drawer and logs the page view under that type.
 */
package com.MeltaRa.navDrawer;

import android.os.Bundle;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;

/**
 * Shows one help topic, chosen by the extra "type" (help_faq or help_scanning).
 */
public class HelpActivity extends NavigationDrawerBaseActivity {

	public static final String KEY_TYPE = "type";
	public static final String TYPE_FAQ = "help_faq";
	public static final String TYPE_SCANNING = "help_scanning";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		super.onCreateDrawer(savedInstanceState, this);

		String type = getIntent().getStringExtra(KEY_TYPE);
		// FAQ is the default: a missing type or any value other than help_scanning shows the FAQ
		// texts.
		int title = R.string.help_faq_title;
		int text = R.string.help_faq_text;
		if (TYPE_SCANNING.equals(type)) {
			title = R.string.help_scanning_title;
			text = R.string.help_scanning_text;
		}
		setTitle(getStringResource(title));
		((TextView) findViewById(R.id.help_title)).setText(getStringResource(title));
		((TextView) findViewById(R.id.help_text)).setText(getStringResource(text));
		// A missing type is logged as help_faq, while any other value is logged as given, even
		// when the FAQ is what is shown.
		mFlurryManager.logPageView(type == null ? TYPE_FAQ : type);
	}
}
