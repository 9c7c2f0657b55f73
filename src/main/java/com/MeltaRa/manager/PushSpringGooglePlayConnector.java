/*
 * Offers two calls: one gets a dialog from f.a, passing f.a(activity) and request code 69, and
 * shows it only when one is returned. The other reads a_2.a on a new thread and passes adInfo.a()
 * and adInfo.b() to k.a().
 */
package com.MeltaRa.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.f.a.e;
import com.f.a.k;
import com.google.android.gms.ads.b.a_2;
import com.google.android.gms.common.d_2;
import com.google.android.gms.common.f;

import java.io.IOException;

public class PushSpringGooglePlayConnector implements e {
	
	public void verifyGooglePlayServices(Activity activity) {
		Dialog dialog = f.a(f.a(activity), activity, 69, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		if (dialog != null) {
			dialog.show();
		}
	}

	@Override
	public void collectAndroidAdvertisingId(final Context context) {
		// Each call starts its own thread. If any of the three caught exceptions is thrown, k.a()
		// is never reached.
		new Thread(new Runnable() {
			public void run() {
				try {
					a_2.a_3 adInfo = a_2.a(context);
					k.a().a(adInfo.a(), adInfo.b());
				} catch (IOException | d_2 | com.google.android.gms.common.e exception) {
				}
			}
		}).start();
	}
}
