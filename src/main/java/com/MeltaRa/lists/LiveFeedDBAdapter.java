/*
 * Binds live feed cursor rows to LiveFeedListItem views and keeps their relative times current.
 * Between resume() and pause(), a runnable re-posted every second calls notifyDataSetChanged,
 * which rebinds the visible rows. Tapped rows go to a ScanResolver that follows the same resume
 * and pause.
 */
package com.MeltaRa.lists;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.formats.SLDateFormat;

/**
 * The live feed list: rows of the live feed table, newest first, with the time since each scan
 * kept current while the screen is resumed. A tapped row is resolved as a scan.
 */
public class LiveFeedDBAdapter extends CursorAdapter {

	private static final long TIME_REFRESH_INTERVAL = 1000;

	private final Activity mActivity;
	private final LiveFeedDBManager mDBManager;
	private final ScanResolver mResolver;
	private final SLDateFormat mDateFormatter = new SLDateFormat();
	private final Handler mHandler = new Handler();
	private boolean mResumed = false;

	private final Runnable mTimeRefresher = new Runnable() {
		@Override
		public void run() {
			// Checked on every run, so a post already queued when pause() clears the flag ends the
			// cycle instead of posting again.
			if (mResumed) {
				notifyDataSetChanged();
				mHandler.postDelayed(this, TIME_REFRESH_INTERVAL);
			}
		}
	};

	public LiveFeedDBAdapter(Activity activity, LiveFeedDBManager dbManager) {
		// Starts with no cursor and flags 0, so no content observer is registered and rows appear
		// only once the caller sets a cursor.
		super(activity, null, 0);
		mActivity = activity;
		mDBManager = dbManager;
		mResolver = new ScanResolver(activity);
	}

	public void resume() {
		mResolver.resume();
		// The flag keeps a second resume from queuing a second refresher, which would rebind the
		// rows twice a second.
		if (!mResumed) {
			mResumed = true;
			mHandler.postDelayed(mTimeRefresher, TIME_REFRESH_INTERVAL);
		}
	}

	public void pause() {
		mResumed = false;
		mHandler.removeCallbacks(mTimeRefresher);
		mResolver.pause();
	}

	public void onItemClick(LiveFeedListItem item) {
		mResolver.resolve(item.getResolverURL());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new LiveFeedListItem(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		LiveFeedListItem item = (LiveFeedListItem) view;
		LiveFeedDBRecordItem record = mDBManager.getCursorRecord(cursor);
		if (record == null)
			return;
		String title = record.title;
		// Falls back to the scanned code when the title is missing or empty.
		if (title == null || title.length() == 0)
			title = record.code_value;
		item.setTitleText(title);

		// Builds "<time> - <location> (<platform>)". An empty location still adds the dash, while
		// an empty platform adds nothing.
		StringBuilder info = new StringBuilder(mDateFormatter.formatCuteTime(context, record.scan_time, true));
		if (record.location != null)
			info.append(" - ").append(record.location);
		if (record.platform != null && record.platform.length() > 0)
			info.append(" (").append(record.platform).append(")");
		item.setInfoText(info.toString());

		String resolverUrl = null;
		// Always set, even to null, so a recycled row does not keep the previous row's URL.
		if (record.code_value != null)
			resolverUrl = SDKManager.getInstance(mActivity).getBarcodeResolverUrl(record.code_value, record.code_btype, null, "livefeed");
		item.setResolverURL(resolverUrl);
	}
}
