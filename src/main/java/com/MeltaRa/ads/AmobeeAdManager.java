package com.MeltaRa.ads;

import android.app.Activity;
import android.view.View;

/**
 * Amobee banner for an ad slot; behind it a plain stand-in banner (the ad service can't be had).
 */
public class AmobeeAdManager extends SLAdManager {

	private final int mSlot;

	private AmobeeAdManager(Activity activity, boolean testMode, int slot) {
		super(activity, testMode);
		mSlot = slot;
	}

	public static SLAdManager newInstance(Activity activity, boolean testMode, int slot) {
		return new AmobeeAdManager(activity, testMode, slot);
	}

	@Override
	protected View createAdView(Activity activity) {
		return new PlainBannerView(activity, "Amobee slot " + mSlot);
	}
}
