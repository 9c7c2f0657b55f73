/*
 * Adds two device-capability flags to the build-generated constants, each fixed once at class load
 * from the running SDK level.
 */
package com.nortafen.m2m.internal.data;

import android.os.Build;

import com.nortafen.m2m.data.Constants_BuildGenerated;

public final class M2mConstants extends Constants_BuildGenerated {
	public static final boolean hasHoneycombMr1 = (Build.VERSION.SDK_INT >= 11);
	public static final boolean hasJellyBean = (Build.VERSION.SDK_INT >= 16);
}
