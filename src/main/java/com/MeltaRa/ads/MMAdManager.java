package com.MeltaRa.ads;

import android.app.Activity;
import android.view.View;

/**
 * Millennial Media banner; behind it a plain stand-in banner (the ad service can't be had).
 */
public class MMAdManager extends SLAdManager {

	private MMAdManager(Activity activity, boolean testMode) {
		super(activity, testMode);
	}

	public static SLAdManager newInstance(Activity activity, boolean testMode) {
		return new MMAdManager(activity, testMode);
	}

	@Override
	protected View createAdView(Activity activity) {
		return new PlainBannerView(activity, "MM");
	}
}
