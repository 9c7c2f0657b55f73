package com.MeltaRa.coresdk;

import android.os.Build;

/**
 * The Android API level the app runs on.
 */
public class AndroidVersionHelper {

	public static int getAndroidVesion() {
		return Build.VERSION.SDK_INT;
	}
}
