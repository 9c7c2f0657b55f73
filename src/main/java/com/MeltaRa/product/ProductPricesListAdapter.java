/*
 * Shows a product's competitor prices, one row per Price, and can splice in a synthetic row that
 * sums up nearby stores. insertLocalStorePrice builds that row from the local store list and
 * inserts it into the items list in place, so it needs localStores set, through the three-argument
 * constructor or setLocalStores, before it runs. getView picks the nearby-store layout for rows
 * flagged as nearby stores and highlights whichever row sits at position 0.
 */
package com.MeltaRa.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.productWithStores.StoresInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductPricesListAdapter extends BaseAdapter
{

	private Context context;
	private List<Price> items;
	private List<StoresInfo> localStores;
	/**
	 * Price of the first local store, which insertLocalStorePrice treats as the lowest; it is
	 * written only there.
	 */
	private double lowestNearbyPrice;
	// member vars:
	private static Logger LOGGER = LoggerFactory.getLogger(ProductPricesListAdapter.class);

	public ProductPricesListAdapter(Context context, List<Price> items, List<StoresInfo> localStores)
	{
		this.context = context;
		this.items = items;
		this.localStores = localStores;
	}

	public ProductPricesListAdapter(Context context, List<Price> items)
	{
		this.context = context;
		this.items = items;
	}

	public void insertLocalStorePrice()
	{

		int count = items.size();
		// Both lists must be non-null and localStores must have at least one entry, or these lines
		// and the get(0) below throw.
		int localStoresCount = localStores.size();

		// get (one of) the lowest priced local store and generate price object
		lowestNearbyPrice = localStores.get(0).getStoreInfo().getPrice();

		Price localStorePrice = new Price();
		localStorePrice.setSalesPrice(lowestNearbyPrice);

		// Double.toString gives no fixed decimals: 12.5 becomes "$12.5" and 12.0 becomes "$12.0".
		String formattedPrice = "$" + Double.toString(lowestNearbyPrice);
		localStorePrice.setFormattedPrice(formattedPrice);

		localStorePrice.setNearbyStores(true);
		String numNearbyStores = Integer.toString(localStoresCount);
		localStorePrice.setVendor(numNearbyStores + " Nearby Stores");

		// now insert into correct spot
		if (count == 0)
			// no competitor prices, just insert
		{
			items.add(localStorePrice);
		}
		else if (count == 1)
			// only one competitor price, insert and sort
		{
			Price p = items.get(0);
			double salesPrice = p.getSalesPrice();

			// A tie puts the nearby row ahead of the competitor.
			if (salesPrice >= lowestNearbyPrice)
			{
				items.add(0, localStorePrice);
			}
			else
			{
				items.add(1, localStorePrice);
			}
		}
		else
			// more than one competitor price
		{
			// find the first place where the competitor price is not less than the
			// nearby store price, or the top three
			int i = 0;
			// Example: competitor prices 5, 7, 9, 11 with a nearby price of 8 stop the scan at i =
			// 2; a nearby price of 6 stops it at 1; a nearby price of 20 still lands at 2.
			int j = 2;

			while ((i < j) && (items.get(i).getSalesPrice() < lowestNearbyPrice))
			{
				i++;
			}

			// insert it
			items.add(i, localStorePrice);

		}
	}

	public List<StoresInfo> getLocalStores()
	{
		return localStores;
	}

	public void setLocalStores(List<StoresInfo> localStores)
	{
		this.localStores = localStores;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView;

		// get the item
		Price price = items.get(position);


		// Only the row built by insertLocalStorePrice sets this flag.
		if (price.isNearbyStores())
		{
			rowView = inflater.inflate(R.layout.nearby_store_row, parent, false);
		}
		else
		{
			rowView = inflater.inflate(R.layout.product_price_list_row, parent, false);
		}

		TextView vendorNameView = (TextView) rowView.findViewById(R.id.vendorName);
		vendorNameView.setText(getVendorString(price));

		TextView priceView = (TextView) rowView.findViewById(R.id.productPrice);
		priceView.setText(price.getFormattedPrice());

		// Position 0 is highlighted whatever row is there, including the nearby row when it was
		// inserted first.
		if (position == 0)
		{
			rowView.setBackgroundColor(context.getResources().getColor(R.color.orange));

			vendorNameView.setTextColor(context.getResources().getColor(R.color.white));
			priceView.setTextColor(context.getResources().getColor(R.color.white));
			ImageView chevron = (ImageView) rowView.findViewById(R.id.chevron);
			chevron.setImageResource(R.drawable.rarrow3x9);
		}

		return rowView;
	}

	private String getVendorString(Price vendor)
	{
		String retval;
		String v = vendor.getVendor();
		// Cuts the vendor at its first '(' and keeps any space before it, so "Shop (online)" shows
		// "Shop "; a '(' at index 0 leaves the name whole, and a null vendor throws.
		int parenLoc = v.indexOf("(");
		if (parenLoc > 0)
		{
			retval = v.substring(0, parenLoc);
		}
		else
		{
			retval = v;
		}

		return retval;
	}

}
