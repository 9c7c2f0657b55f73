/*
 * Supplies ListDBRecordItem rows to the search results ListView. It keeps the given list itself,
 * so the count, items and ids are read straight from it. For each position, getView inflates a
 * product_search_results_row, fills in a bold two-line title and passes the row's image view, the
 * item's img_url and the no-image drawable through the j chain.
 */
package com.MeltaRa.scanner.productsearch;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.MeltaRa.R;
import com.MeltaRa.lists.ListDBRecordItem;
import com.MeltaRa.view.SLTextView;
import com.c.b.j;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductSearchResultsListAdapter extends BaseAdapter
{
    private Context context;
    private List<ListDBRecordItem> items;

    private static Logger LOGGER = LoggerFactory.getLogger(ProductSearchResultsListAdapter.class);

    public ProductSearchResultsListAdapter(Context context, List<ListDBRecordItem> listDBRecordItems)
    {
        this.context = context;
        // The list is stored as given and not copied, so later changes to it show up in the
        // adapter.
        this.items = listDBRecordItems;
    }

    @Override
    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids come from each item's id field, not from its position.
        return this.items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row and leaves convertView unused.
        View view = inflater.inflate(R.layout.product_search_results_row, parent, false);

        ListDBRecordItem item = items.get(position);

        SLTextView title = (SLTextView)view.findViewById(R.id.productTitle);
        title.setTextAppearance(context, R.style.SLTextAppearanceLarge);
        title.setTextColor(Color.parseColor("#777777"));
        title.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
        title.setLines(2);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // A title longer than two lines is cut at the end with an ellipsis.
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText(item.title);

        ImageView image = (ImageView)view.findViewById(R.id.productImage);

        j.a(image)
                .d(R.drawable.icon_no_image_1d)
                .c(R.drawable.icon_no_image_1d)
                .b(item.img_url);
        return view;
    }
}
