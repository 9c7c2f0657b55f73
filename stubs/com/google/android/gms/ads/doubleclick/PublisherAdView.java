// Stand-in for Google Play services' DFP banner view (ad service): loads nothing, shows an empty slot.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner slot; with no ad service a load leaves it empty. */
public class PublisherAdView extends FrameLayout {
    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(PublisherAdRequest request) {
    }
}
