/*
 * Shows the long-press menu for one history row and applies the chosen action through the adapter
 * that owns the row's record. onCreate looks up the record to set the title and decide which
 * buttons appear. onClick dismisses first and then acts on the same row view, reading the favorite
 * state again from the adapter.
 */
package com.MeltaRa.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.MeltaRa.R;
import com.MeltaRa.history.HistoryActivity;
import com.MeltaRa.lists.ScanDBRecordItem;
import com.MeltaRa.lists.ScanListDBAdapter;
import com.MeltaRa.sharing.ShareDialog;

/**
 * Long-press menu of a history row: add to or remove from favorites, share, delete.
 */
public class HistoryContextMenuDialog extends Dialog implements View.OnClickListener {

	private final HistoryActivity mActivity;
	private final ScanListDBAdapter mAdapter;
	private final View mRow;
	private final boolean mShowFavorite;

	public HistoryContextMenuDialog(HistoryActivity activity, ScanListDBAdapter adapter, View row, boolean showFavorite) {
		super(activity);
		mActivity = activity;
		mAdapter = adapter;
		mRow = row;
		mShowFavorite = showFavorite;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_context_menu);
		// A null record leaves the default title and hides both favorite and share below; delete
		// and cancel stay available.
		ScanDBRecordItem record = mAdapter.getRecord(mRow);
		if (record != null)
			setTitle(record.title);

		Button favorite = (Button) findViewById(R.id.hist_menu_favorite);
		// The caller can hide the favorite button even when a record exists.
		if (mShowFavorite && record != null) {
			favorite.setText(record.favorite ? R.string.txt_history_remove_favorite : R.string.txt_history_add_favorite);
			favorite.setOnClickListener(this);
		} else {
			favorite.setVisibility(View.GONE);
		}
		View share = findViewById(R.id.hist_menu_share);
		// Share appears only for a non-empty share link; a null or empty link hides it.
		if (record != null && record.share_linkurl != null && record.share_linkurl.length() > 0)
			share.setOnClickListener(this);
		else
			share.setVisibility(View.GONE);
		findViewById(R.id.hist_menu_delete).setOnClickListener(this);
		findViewById(R.id.hist_menu_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		int id = v.getId();
		if (id == R.id.hist_menu_favorite) {
			// Toggles from the adapter's current favorite state, not from the record read when the
			// menu opened.
			mAdapter.setFavorite(mRow, !mAdapter.isFavorite(mRow));
		} else if (id == R.id.hist_menu_delete) {
			mAdapter.deleteItem(mRow);
		} else if (id == R.id.hist_menu_share) {
			// The share data is set before the share dialog is shown. Cancel matches no branch, so
			// it only closes the menu.
			ShareDialog.setShareData(ScanListDBAdapter.getShareData(mAdapter.getRecord(mRow)));
			new ShareDialog(mActivity).show();
		}
	}
}
