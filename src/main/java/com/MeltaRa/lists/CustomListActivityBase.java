package com.MeltaRa.lists;

import android.os.Bundle;

import com.MeltaRa.BarcodeScanner.CodeActions.ActionData;
import com.MeltaRa.actions.SLActionExecutor;

import roboguice.activity.RoboListActivity;

/**
 * Base of the app's list screens: RoboGuice injection, and running the action of a tapped row.
 */
public class CustomListActivityBase extends RoboListActivity {

	private boolean mRecreatedFromSavedInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mRecreatedFromSavedInstance = savedInstanceState != null;
		super.onCreate(savedInstanceState);
	}

	/** True when this screen was rebuilt from a saved state (e.g. after rotation). */
	public boolean isActivityRecreatedFromSavedInstance() {
		return mRecreatedFromSavedInstance;
	}

	/** Hands the action to the action executor, which carries it out. */
	public void executeAction(ActionData actionData) {
		SLActionExecutor.getInstance(this, null).doSingleAction(actionData);
	}
}
