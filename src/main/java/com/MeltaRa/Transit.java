package com.MeltaRa;

import android.app.Activity;
import android.os.Bundle;

import com.MeltaRa.manager.SLLaunchManager;

/**
 * The step between the hub's iris and the scanner: goes straight on to the scanner with a fade.
 */
public class Transit extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SLLaunchManager.launchFirstPage(this);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
