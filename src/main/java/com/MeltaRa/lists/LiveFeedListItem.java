package com.MeltaRa.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MeltaRa.R;

/**
 * A row of the live feed: what was scanned, where and on what, and the resolver URL that
 * resolves the same code.
 */
public class LiveFeedListItem extends LinearLayout {

	private TextView mTitle;
	private TextView mInfo;
	private String mResolverURL;

	public LiveFeedListItem(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		LayoutInflater.from(context).inflate(R.layout.live_feed_row, this, true);
		mTitle = (TextView) findViewById(R.id.livefeed_row_title);
		mInfo = (TextView) findViewById(R.id.livefeed_row_info);
	}

	public void setTitleText(String title) {
		mTitle.setText(title);
	}

	public void setInfoText(String info) {
		mInfo.setText(info);
	}

	public void setResolverURL(String resolverURL) {
		mResolverURL = resolverURL;
	}

	public String getResolverURL() {
		return mResolverURL;
	}
}
