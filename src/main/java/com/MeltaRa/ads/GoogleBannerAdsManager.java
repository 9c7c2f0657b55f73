package com.MeltaRa.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * Loads a DFP banner into the layout's PublisherAdView (shown only when conf_banner_ad_enable is
 * set; the callers check that).
 */
public class GoogleBannerAdsManager {
    private final Activity mActivity;

    public GoogleBannerAdsManager(Activity activity, Context context) {
        mActivity = activity;
    }

    public void loadBannerAds(PublisherAdView adView) {
        if (adView == null || mActivity.isFinishing()) {
            return;
        }
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new PublisherAdRequest.Builder().build());
    }
}
