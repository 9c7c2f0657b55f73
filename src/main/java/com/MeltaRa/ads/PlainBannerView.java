// Stand-in for an ad network's banner view (Millennial Media, Amobee): a labelled grey strip, as the ad services can't be had.
package com.MeltaRa.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Plain stand-in for an ad network's banner: a labelled grey strip (the ad services can't be had).
 */
class PlainBannerView extends TextView {

	PlainBannerView(Context context, String network) {
		super(context);
		setText("Ad (" + network + ")");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		setPadding(pad * 4, pad, pad * 4, pad);
	}
}
