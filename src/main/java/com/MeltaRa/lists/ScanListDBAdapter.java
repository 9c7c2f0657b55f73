/*
 * Drives the history screen's list from the history table. refreshCursor picks either favorite
 * rows or history-and-pending rows by the current filter and swaps them into the adapter. The
 * server's history list is fetched through one NetworkClient, whose success handler passes the
 * stream to the DB manager and then requeries. Deletes go to the table at once and, when a link
 * exists, to the server through a second client whose replies are only logged on failure. Each
 * bound row carries its ScanDBRecordItem as its view tag, which is how favorite, delete, click and
 * share find their record.
 */
package com.MeltaRa.lists;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.formats.SLDateFormat;
import com.MeltaRa.history.HistoryActivity;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.sharing.ShareButton;
import com.MeltaRa.sharing.ShareData;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scan history list: history and pending rows (or favorites only) from the history table,
 * refreshed from the server's history list, with favorite, delete and delete-all.
 */
public class ScanListDBAdapter extends CursorAdapter {

	private static Logger LOGGER = LoggerFactory.getLogger(ScanListDBAdapter.class);

	private final HistoryActivity mActivity;
	private final ScanListDBManager mDBManager;
	private final ShareButton.ShareButtonListener mShareButtonListener;
	private final NetworkClient mHistoryClient;
	private final NetworkClient mDeleteClient;
	private final ScanResolver mResolver;
	private final SLDateFormat mDateFormatter = new SLDateFormat();
	/**
	 * True when the screen was opened without a fresh history list. It is cleared by the first
	 * refreshHistoryListIfNeeded, so that fetch happens at most once.
	 */
	private boolean mNeedToUpdate;
	/**
	 * Starts unfiltered; only listFilterChanged changes it.
	 */
	private int mFilter = HistoryActivity.NO_FILTER;
	/**
	 * Null until refreshHistListUrl runs; notifyRefresh fills it on first use.
	 */
	private String mHistListUrl;

	public ScanListDBAdapter(HistoryActivity activity, ScanListDBManager dbManager, boolean needToUpdate,
			ShareButton.ShareButtonListener shareButtonListener) {
		// Starts with no cursor and no content observer (flags 0). The list stays empty until
		// refreshCursor runs, and table changes show only after another refreshCursor.
		super(activity, null, 0);
		mActivity = activity;
		mDBManager = dbManager;
		mNeedToUpdate = needToUpdate;
		mShareButtonListener = shareButtonListener;
		// Separate clients give each request kind its own handler: history replies rewrite the
		// table, while delete replies are ignored except for logging failures.
		mHistoryClient = new NetworkClient(activity, new HistoryListHandler());
		mDeleteClient = new NetworkClient(activity, new DeleteLinkHandler());
		mResolver = new ScanResolver(activity);
	}

	public int getCurrentlySelectedSegmentFilter() {
		return mFilter;
	}

	/**
	 * Switches between all scans and favorites, by the id of the checked segment.
	 */
	public void listFilterChanged(int radioId) {
		// Any other segment id, including an unknown one, means no filter.
		mFilter = (radioId == R.id.filter_favorites) ? HistoryActivity.FAVORITES_FILTER : HistoryActivity.NO_FILTER;
		refreshCursor();
	}

	public void refreshHistListUrl() {
		mHistListUrl = SDKManager.getInstance(mActivity).getHistListUrl();
	}

	public String getHistListUrl() {
		return mHistListUrl;
	}

	public void resume() {
		mHistoryClient.resume();
		mDeleteClient.resume();
		mResolver.resume();
	}

	public void pause() {
		mHistoryClient.pause();
		mDeleteClient.pause();
		mResolver.pause();
	}

	public void refreshCursor() {
		Cursor cursor;
		if (mFilter == HistoryActivity.FAVORITES_FILTER)
			cursor = mDBManager.getHistoryByFavoriteStatus(true);
		else
			cursor = mDBManager.getHistoryPendingRecords();
		// changeCursor closes the previous cursor, so a cursor taken from this adapter must not be
		// used after a refresh.
		changeCursor(cursor);
	}

	/**
	 * Fetches the history list from the server when the screen was opened without it.
	 */
	public void refreshHistoryListIfNeeded() {
		if (mNeedToUpdate) {
			// Cleared before the request is sent, so a later call does not send another one.
			mNeedToUpdate = false;
			notifyRefresh();
		}
	}

	/**
	 * Fetches the history list from the server; the reply replaces the stored history.
	 */
	public void notifyRefresh() {
		if (mHistListUrl == null)
			refreshHistListUrl();
		mHistoryClient.sendRequest(mHistListUrl);
	}

	/**
	 * Deletes every history and pending row, and the history on the server through its
	 * delete-all link.
	 */
	public void deleteAll() {
		String link = ScanDBRecordItem.DELETE_ALL_HISTORY_LINK;
		// The server is called only when the last history document supplied a link. The local rows
		// are deleted either way, without waiting for the server's answer.
		if (link != null && link.length() > 0)
			mDeleteClient.sendRequest(link, false);
		mDBManager.deleteTypeRecords(ScanListDBManager.TYPE_HISTORY);
		mDBManager.deleteTypeRecords(ScanListDBManager.TYPE_PENDING);
		refreshCursor();
	}

	/**
	 * Deletes the row, and the scan on the server through its delete link.
	 */
	public void deleteItem(View row) {
		// A row whose tag holds no record, including one bound to a null record, is ignored.
		ScanDBRecordItem record = getRecord(row);
		if (record == null)
			return;
		if (record.delete_url != null && record.delete_url.length() > 0)
			mDeleteClient.sendRequest(record.delete_url, false);
		// Deleted locally by _id whether or not the server request later succeeds.
		mDBManager.deleteRecord(record.id);
		refreshCursor();
	}

	public boolean isFavorite(View row) {
		ScanDBRecordItem record = getRecord(row);
		return record != null && record.favorite;
	}

	public void setFavorite(View row, boolean favorite) {
		ScanDBRecordItem record = getRecord(row);
		if (record == null)
			return;
		// Favorite status is keyed by the barcode taken from the row's resolver URL rather than by
		// the row id.
		mDBManager.setFavoriteStatusOnHistoryItem(mDBManager.getBarcodeFromResolverUrl(record.resolver_url), favorite);
		refreshCursor();
	}

	public ScanDBRecordItem getRecord(View row) {
		Object tag = (row != null) ? row.getTag() : null;
		return (tag instanceof ScanDBRecordItem) ? (ScanDBRecordItem) tag : null;
	}

	/**
	 * Resolves the row's scan again.
	 */
	public void onItemClick(ScanListItem item) {
		ScanDBRecordItem record = getRecord(item);
		if (record != null)
			mResolver.resolve(record.resolver_url);
	}

	/**
	 * What sharing the row shares: its share link and text, from the history page.
	 */
	public static ShareData getShareData(ScanDBRecordItem record) {
		// The page name is fixed to history for every row, while the link and text come from the
		// record.
		ShareData shareData = new ShareData();
		shareData.setLink(record.share_linkurl);
		shareData.setText(record.share_text);
		shareData.setAppPageName("history");
		return shareData;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new HistoryListItem(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		HistoryListItem item = (HistoryListItem) view;
		ScanDBRecordItem record = mDBManager.getCursorRecord(cursor);
		// The tag is set before the null check, so a recycled view bound to a missing row loses
		// its previous record and cannot act on it.
		item.setTag(record);
		if (record == null)
			return;
		item.setIconResource(record.icon_resid);
		item.setTitleText(record.title);
		item.setInfoText(mDateFormatter.formatCuteTime(context, record.scan_time));
		// Rows without a share link get no share button at all, rather than one that would share
		// an empty link.
		if (record.share_linkurl != null && record.share_linkurl.length() > 0) {
			item.setShareData(getShareData(record), mShareButtonListener);
		} else {
			item.setShareBtnDisbled();
		}
	}

	/**
	 * A history row: the scan list row with a share button carrying the row's share data.
	 */
	private static class HistoryListItem extends ScanListItem {
		private final ShareButton mShareButton;

		HistoryListItem(Context context) {
			super(context);
			// Calls the base version directly, because this class's override uses mShareButton,
			// which is still null at this point.
			super.setShareBtnDisbled();
			mShareButton = new ShareButton(context);
			mShareButton.setImageResource(android.R.drawable.ic_menu_share);
			// No background and not focusable, so the list row itself still receives taps.
			mShareButton.setBackground(null);
			mShareButton.setFocusable(false);
			// 40 dp converted to pixels; for example, at density 2.0 the button is 80 by 80
			// pixels.
			int size = (int) (40 * context.getResources().getDisplayMetrics().density);
			addView(mShareButton, new LinearLayout.LayoutParams(size, size));
		}

		void setShareData(ShareData shareData, ShareButton.ShareButtonListener listener) {
			mShareButton.setShareData(shareData);
			mShareButton.setShareButtonListener(listener);
			mShareButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void setShareBtnDisbled() {
			// The share data is cleared as well as hidden, so a recycled row cannot share a
			// previous row's data.
			mShareButton.setShareData(null);
			mShareButton.setVisibility(View.GONE);
		}
	}

	private class HistoryListHandler implements NetworkClient.NetworkResponseHandler {
		@Override
		public void handleNetworkSuccess(InputStream in) {
			// The table is updated first, then requeried, so the list shows the server's history.
			mDBManager.updateHistoryRecords(in, false);
			refreshCursor();
		}

		@Override
		public void handleNetworkFailure(String msg, int httpCode) {
			// On failure the stored history and the shown list stay as they were.
			LOGGER.warn("history list update failed: " + msg + " " + httpCode);
		}
	}

	private class DeleteLinkHandler implements NetworkClient.NetworkResponseHandler {
		@Override
		public void handleNetworkSuccess(InputStream in) {
		}

		@Override
		public void handleNetworkFailure(String msg, int httpCode) {
			LOGGER.warn("history delete on the server failed: " + msg + " " + httpCode);
		}
	}
}
