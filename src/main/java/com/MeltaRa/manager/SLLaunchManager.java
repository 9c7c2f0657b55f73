/*
 * Starts ScannerActivity with a fixed "source" extra, either from an activity that is then
 * finished or from a j argument, in which case nothing is finished.
 */
package com.MeltaRa.manager;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.a.j;

import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.scanner.ScannerActivity;

public class SLLaunchManager {

	// always launches the scanner; the config value is read but not used
	public static void launchFirstPage(Activity activity) {
		LanguageManager.isStringSetTrue(activity, R.string.conf_start_on_scanner_screen);
		Intent intent = new Intent();
		intent.putExtra("source", "ExampleVendor");
		intent.setClass(activity, ScannerActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Resolves the target class against the application context of getActivity(), which must be
	 * non-null here.
	 */
	public static void launchFirstPage(j fragment) {
		Intent intent = new Intent();
		intent.putExtra("source", "ExampleVendor");
		intent.setClass(fragment.getActivity().getApplicationContext(), ScannerActivity.class);
		fragment.startActivity(intent);
	}
}
