/*
 * Base for lists of ScanListItem rows. getView reuses a recycled ScanListItem or makes a new one,
 * then lets the subclass fill it through setListViewItem; subclasses also supply getCount.
 */
package com.MeltaRa.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list of ScanListItem rows; subclasses give the count and fill each row.
 */
public abstract class ScanListAdapter extends BaseAdapter {
    protected final Context mContext;

    public ScanListAdapter(Context context) {
        mContext = context;
    }

    public abstract void setListViewItem(int position, ScanListItem listItem);

    @Override
    public Object getItem(int position) {
        // The item and the id are both the position itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view of any other type is discarded and a new row is built.
        ScanListItem item = (convertView instanceof ScanListItem) ? (ScanListItem) convertView : new ScanListItem(mContext);
        setListViewItem(position, item);
        return item;
    }
}
