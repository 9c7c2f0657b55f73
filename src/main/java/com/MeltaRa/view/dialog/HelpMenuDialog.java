/*
 * Builds the help menu in code as a titled vertical list; a tap on a row closes the menu and opens
 * the chosen screen from the host activity. The constructor builds each row's Intent up front.
 * helpIntent supplies the HelpActivity intents for the FAQ and scanning rows, and addEntry binds
 * each Intent to a row whose click handler calls dismiss before startActivity.
 */
package com.MeltaRa.view.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.navDrawer.EulaActivity;
import com.MeltaRa.navDrawer.HelpActivity;

/**
 * The help menu: FAQ, scanning tips and the terms of use; a choice opens its screen.
 */
public class HelpMenuDialog extends SLDialog {

	/**
	 * Kept for building intents, reading display density and launching the chosen screen after the
	 * dialog has closed.
	 */
	private final Activity mActivity;

	public HelpMenuDialog(Activity activity) {
		super(activity);
		mActivity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Sizes are in dp scaled by density: at density 2.0 the 16 dp padding becomes 32 px and
		// the 280 dp minimum width becomes 560 px.
		float density = activity.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);

		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(pad, pad, pad, pad);
		list.setMinimumWidth((int) (280 * density));

		TextView title = new TextView(activity);
		title.setText(R.string.help_menu_title);
		title.setTextSize(20);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		list.addView(title);

		addEntry(list, R.string.help_faq_title, helpIntent(HelpActivity.TYPE_FAQ));
		addEntry(list, R.string.help_scanning_title, helpIntent(HelpActivity.TYPE_SCANNING));
		// The terms row gets KEY_LAUNCH_MODE set to false, unlike the two help rows, which carry a
		// HelpActivity type.
		Intent terms = new Intent(activity, EulaActivity.class);
		terms.putExtra(EulaActivity.KEY_LAUNCH_MODE, false);
		addEntry(list, R.string.about_terms, terms);
		setContentView(list);
	}

	private Intent helpIntent(String type) {
		Intent intent = new Intent(mActivity, HelpActivity.class);
		intent.putExtra(HelpActivity.KEY_TYPE, type);
		return intent;
	}

	private void addEntry(LinearLayout list, int text, final Intent target) {
		TextView entry = new TextView(mActivity);
		entry.setText(text);
		entry.setTextSize(18);
		// Only vertical padding of 12 dp is added, so each row's tap area is taller than its text.
		int pad = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
		entry.setPadding(0, pad, 0, pad);
		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before launching, so the menu is gone when the new screen opens.
				dismiss();
				mActivity.startActivity(target);
			}
		});
		list.addView(entry);
	}
}
