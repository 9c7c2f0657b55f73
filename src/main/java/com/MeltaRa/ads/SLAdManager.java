package com.MeltaRa.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A banner ad placed in a holder layout; the network behind it is given by the subclass.
 */
public abstract class SLAdManager {

	protected Activity mActivity;
	protected boolean mTestMode;
	protected View mAdView;

	protected SLAdManager(Activity activity, boolean testMode) {
		mActivity = activity;
		mTestMode = testMode;
	}

	/** Makes the banner view of this network. */
	protected abstract View createAdView(Activity activity);

	/**
	 * Adds the banner to the holder with the given RelativeLayout rule (for example
	 * RelativeLayout.CENTER_HORIZONTAL).
	 */
	public void addAdView2Holder(RelativeLayout holder, int rule, Activity activity) {
		if (holder == null)
			return;
		if (mAdView == null)
			mAdView = createAdView(activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(rule);
		holder.removeAllViews();
		if (mAdView.getParent() instanceof ViewGroup)
			((ViewGroup) mAdView.getParent()).removeView(mAdView);
		holder.addView(mAdView, params);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void finish() {
		pause();
		if (mAdView != null && mAdView.getParent() instanceof RelativeLayout)
			((RelativeLayout) mAdView.getParent()).removeView(mAdView);
		mAdView = null;
	}
}
