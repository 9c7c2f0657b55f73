/*
 * Shows competitor prices for a product and can splice in one synthetic row standing for the
 * nearby stores. insertLocalStorePrice scans the local stores for the lowest non-null price,
 * builds a Price from it, or a placeholder when no store has a price, tags it with a provider-name
 * marker and inserts it into the shared items list in place. getView checks that marker to choose
 * the nearby-store layout and highlights the row at position 0. localStores must be set through
 * the three-argument constructor before insertLocalStorePrice runs.
 */
package com.MeltaRa.productWithStores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.MeltaRa.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductPricesListAdapter extends BaseAdapter
{

	private Context context;
	private List<Price> items;
	private List<StoresInfo> localStores;
	/**
	 * Position used by the top-three scan in insertLocalStorePrice; it starts at 0 and the scan
	 * adjusts it from the value it holds.
	 */
	private int insertionIndex = 0;
	/**
	 * Lowest non-null price among the local stores, or null when none of them has a price.
	 */
	private Double lowestNearbyPrice;
	// member vars:
	private static Logger LOGGER = LoggerFactory.getLogger(ProductPricesListAdapter.class);

	public ProductPricesListAdapter(Context context, List<Price> items)
	{
		this.context = context;
		this.items = items;
	}

	public ProductPricesListAdapter(Context context, List<Price> items, List<StoresInfo> localStores)
	{
		this.context = context;
		this.items = items;
		this.localStores = localStores;
	}

	public int compare(Price item1, Price item2)
	{
		// Orders two prices ascending by sales price through Double.compareTo.
		return item1.getSalesPrice().compareTo(item2.getSalesPrice());
	}

	public void insertLocalStorePrice()
	{

		int count = items.size();
		int localStoresCount = localStores.size();

		// get (one of) the lowest priced local store and generate price object

		Double lowestPrice = Double.MAX_VALUE;
		int index = -1;

		// Stores with a null price are skipped, and the strict < keeps the first of equal lowest
		// prices: prices null, 9.5, 7.0, 7.0 give 7.0 at index 2.
		for (int i = 0; i < localStoresCount; i++)
		{
			if (localStores.get(i).getStoreInfo().getPrice() != null)
			{
				if (localStores.get(i).getStoreInfo().getPrice() < lowestPrice)
				{
					lowestPrice = localStores.get(i).getStoreInfo().getPrice();
					index = i;
				}
			}
		}

		if (index == -1)
		{
			lowestNearbyPrice = null;
		}
		else
		{
			lowestNearbyPrice = lowestPrice;
		}

		Price localStorePrice = new Price();

		if (lowestNearbyPrice == null)
		{
			localStorePrice.setSalesPrice(lowestNearbyPrice);
			// Placeholder text for when no local store reported a price; the sales price stays
			// null.
			localStorePrice.setFormattedPrice("$?.??");
			localStorePrice.setProviderName("Retailigence Data");
			String numNearbyStores = Integer.toString(localStoresCount);
			localStorePrice.setVendor(numNearbyStores + " Nearby Stores");

			if (count == 0)
			{
				items.add(localStorePrice);
			}
			else if (count == 1)
			{
				items.add(localStorePrice);

			}
			else
			{
				// With two or more competitor prices the priceless row goes third, after the first
				// two.
				items.add(2, localStorePrice);

			}

		}
		else
		{
			localStorePrice.setSalesPrice(lowestNearbyPrice);

			// Double.toString gives no fixed decimals, so 12.5 becomes "$12.5".
			String formattedPrice = "$" + Double.toString(lowestNearbyPrice);
			localStorePrice.setFormattedPrice(formattedPrice);

			// getView matches this exact provider name to pick the nearby-store layout.
			localStorePrice.setProviderName("Retailigence Data");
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
				Double salesPrice = p.getSalesPrice();

				// The nearby row goes after the single competitor only when that competitor has a
				// price and the nearby price is strictly higher; a tie or a null competitor price
				// puts it first.
				if (salesPrice != null && lowestNearbyPrice > salesPrice)
				{
					items.add(localStorePrice);
				}
				else
				{
					items.add(0, localStorePrice);
				}
			}
			else if (count == 2)
			// only two competitor price, insert where ever
			{
				// With exactly two competitors the nearby row is appended third, whatever the
				// prices.
				items.add(localStorePrice);
			}

			else
			{

				// Example on a new adapter: competitor prices 5, 7, 9 with a nearby price of 8
				// move insertionIndex from 0 to 1 to 2, so the row lands third; prices null, 5, 9
				// set it to 0 and then 1, so the row lands second.
				for (int i = 0; i <= 2; i++)
				{
					Double salesPrice = items.get(i).getSalesPrice();
					if (salesPrice == null)
					{
						insertionIndex = i;
					}
					else if (lowestNearbyPrice > salesPrice)
					{
						insertionIndex++;
					}
				}
				items.add(insertionIndex, localStorePrice);

			}
		}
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

		// Get the price info:
		View rowView = inflater.inflate(R.layout.product_price_list_row, parent, false);

		// get the item
		Price price = items.get(position);

		String itemProviderName = price.getProviderName();
		if (itemProviderName != null)
		{
			// Only the row built by insertLocalStorePrice carries this provider name.
			if (itemProviderName.equals("Retailigence Data"))
			{

				rowView = inflater.inflate(R.layout.nearby_store_row, parent, false);
			}
			else
			{
				rowView = inflater.inflate(R.layout.product_price_list_row, parent, false);
			}
		}
		else
		{
			rowView = inflater.inflate(R.layout.product_price_list_row, parent, false);
		}

		TextView vendorNameView = (TextView) rowView.findViewById(R.id.vendorName);
		vendorNameView.setText(getVendorString(price));

		TextView priceView = (TextView) rowView.findViewById(R.id.productPrice);
		priceView.setText(price.getFormattedPrice());

		// Position 0 is highlighted orange with white text and a chevron, whichever price sits
		// there.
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
		// Cuts the vendor at its first '(' and keeps any space before it; a '(' at index 0 leaves
		// the text whole.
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
