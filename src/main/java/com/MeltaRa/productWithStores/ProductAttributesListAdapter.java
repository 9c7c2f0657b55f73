/*
 * Backs a ListView whose first row is an optional HTML product description and whose other rows
 * show one attribute each as a name and a value. Whether the description counts is fixed when the
 * adapter is built: it must be non-null and non-empty, and then getCount adds one row and getItem
 * and getView shift attribute lookups by one. getView always inflates a new row, ignoring the
 * recycled view, and shades odd attribute indices light gray.
 */
package com.MeltaRa.productWithStores;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.MeltaRa.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductAttributesListAdapter extends BaseAdapter
{
	private String mDescription;
	private boolean mDescriptionPresent = false;
	private List<Attribute> mItems;
	private Context mContext;
	private static Logger LOGGER = LoggerFactory.getLogger(ProductAttributesListAdapter.class);

	public ProductAttributesListAdapter(Context context, final String vDescription, List<Attribute> items)
	{
		// set object vars:
		mContext = context;
		mItems = items;
		mDescription = vDescription;
		// Null and "" are both treated as no description, so no extra row is added for them.
		mDescriptionPresent = (mDescription != null) && (mDescription.length() > 0);
	}

	@Override
	public int getCount()
	{
		int attributesCount = 0;

		if ((mItems != null) && (mItems.size() > 0))
		{
			attributesCount = mItems.size();
		}

		// Example: five attributes and a description count 6 rows; no attributes and no
		// description count 0.
		if ((mDescription != null) && (mDescription.length() > 0))
		{
			attributesCount++;
		}

		return attributesCount;
	}

	@Override
	public Object getItem(int position)
	{
		Object retVal = null;

		if (position == 0)
		{
			if ((mDescription != null) && (mDescription.length() > 0))
			{
				retVal = mDescription;
			}
			else
			{
				// With no description, position 0 maps straight to the first attribute, which
				// needs a non-null attribute list.
				retVal = mItems.get(position);
			}
		}
		else if ((mDescription != null) && (mDescription.length() > 0))
		{
			// the description takes the first row
			retVal = mItems.get(position - 1);
		}
		else
		{
			retVal = mItems.get(position);
		}

		return retVal;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// need to turn this on
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// need to turn this on.
		return true;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		View rowView = null;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if ((position == 0) && mDescriptionPresent)
		{
			rowView = inflater.inflate(R.layout.product_description_list_row, parent, false);
			// The description layout's root must be a TextView for this cast to hold.
			TextView view1 = (TextView) rowView;
			view1.setText(Html.fromHtml(mDescription));
			// Attribute rows read this flag to step back over the description's slot. It is set
			// when the adapter is constructed.
			mDescriptionPresent = true;
		}
		else
		{

			rowView = inflater.inflate(R.layout.product_attribute_list_row, parent, false);

			// get the offset
			if (mDescriptionPresent)
			{
				// Maps the list position to an attribute index: with a description, list row 4
				// shows attribute 3.
				position--;
			}

			// get the item
			Attribute item = mItems.get(position);

			TextView nameView = (TextView) rowView.findViewById(R.id.name);
			nameView.setEllipsize(TextUtils.TruncateAt.END);
			nameView.setText(item.getName());

			TextView valueView = (TextView) rowView.findViewById(R.id.value);
			valueView.setText(item.getValue());

			// alternate row coloring
			if (position % 2 == 1)
			{
				// Shading follows the attribute index after the shift, so with a description list
				// row 2 is gray and list rows 1 and 3 are not.
				rowView.setBackgroundColor(mContext.getResources().getColor((R.color.light_gray)));
			}
		}

		return rowView;
	}
}
