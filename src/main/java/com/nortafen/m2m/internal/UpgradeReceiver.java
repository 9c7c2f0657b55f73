/*
 * When a broadcast's data string contains this app's package name, reloads the saved config and,
 * if an application uuid is stored and monitoring was not stopped, re-initializes the SDK and
 * restarts beacon monitoring.
 */
package com.nortafen.m2m.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

public class UpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getDataString().contains(context.getPackageName()))
		{
			M2MSvcConfig config = M2MSvcConfig.load(context);
			if ((config.getApplicationUuid() != null) && !config.isStopped())
			{
				// Initialization is done before startMonitoring is called.
				M2MBeaconMonitor.initApplication(context, config.getApplicationUuid());
			    M2MBeaconMonitor.startMonitoring();
			}
		}
	}
}
