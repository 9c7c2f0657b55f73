/*
 * Lists nearby stores for a product, one detailed row per StoresInfo, showing store name,
 * distance, price, a website link and contact details. getView inflates a new row each time and,
 * when the entry and its inner store info are non-null, runs a fixed series of helpers that each
 * fill one part of that row; the address block is filled and then collapsed. The helpers all read
 * through getStoreInfo(), so they run only after that null check. Click handlers set on the row
 * open the store's page through ViewUtils or dial the store's phone number.
 */
package com.MeltaRa.productWithStores;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.utils.ViewUtils;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NearbyStoresPricesListAdapter extends BaseAdapter
{
	private Context mContext;
	private List<StoresInfo> mStorePrices;
	// member vars:
	private static Logger LOGGER = LoggerFactory.getLogger(NearbyStoresPricesListAdapter.class);

	public NearbyStoresPricesListAdapter(final Context context, final List<StoresInfo> items)
	{
		mContext = context;
		mStorePrices = items;
	}

	@Override
	public int getCount()
	{
		int itemsCount = 0;

		// A null or empty list yields 0 rows.
		if ((mStorePrices != null) && (mStorePrices.size() > 0))
		{
			itemsCount = mStorePrices.size();
		}

		return itemsCount;
	}

	@Override
	public Object getItem(final int position)
	{
		return mStorePrices.get(position);
	}

	@Override
	public long getItemId(final int position)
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
	public boolean isEnabled(final int position)
	{
		// need to turn this on.
		return true;
	}

	@Override
	public View getView(final int position, final View view, final ViewGroup parent)
	{
		final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Get the price info:
		final View rowView = inflater.inflate(R.layout.nearby_stores_price_list_detailed_row, parent, false);

		// A null list, a position past its end, or a null entry or inner store info leaves the
		// freshly inflated row with only its layout defaults.
		if (mStorePrices != null)
		{
			if (mStorePrices.size() > position)
			{
				final StoresInfo storeInfo = mStorePrices.get(position);

				if ((storeInfo != null) && (storeInfo.getStoreInfo() != null))
				{

					// show store name
					storeName(rowView, storeInfo);

					// show store distance
					distance(rowView, storeInfo);

					// show store price
					price(rowView, storeInfo);

					// show web site
					website(rowView, storeInfo);

					// show store address
					address(rowView, storeInfo);

					// hide the details:
					hideAddress(rowView);
				}
			}
		}

		return rowView;
	}

	private void hideAddress(final View vRowView)
	{
		// Collapses the whole storeDetails container with GONE, so the address and phone filled
		// just before take no space until it is made visible again.
		View addressView = vRowView.findViewById(R.id.storeDetails);
		addressView.setVisibility(View.GONE);

	}

	private void address(final View vRowView, final StoresInfo vStoreInfo)
	{
		final TextView streetView = (TextView) vRowView.findViewById(R.id.street);
		final TextView cityStateZipView = (TextView) vRowView.findViewById(R.id.cityStateZip);
		final TextView phoneView = (TextView) vRowView.findViewById(R.id.phoneNumber);

		final Location location = vStoreInfo.getStoreInfo().getLocation();

		// Without a location, street, city line and phone are cleared to empty text.
		if (location == null)
		{
			setAddressEmpty(streetView, cityStateZipView, phoneView);
		}
		else
		{
			formatAddress(streetView, cityStateZipView, location);
			formatPhone(phoneView, location);
		}

	}

	private void website(final View vRowView, final StoresInfo vStoreInfo)
	{
		final String storeUrl = vStoreInfo.getStoreInfo().getProduct().getProductUrl();
		// Only a null URL hides the link; any other value, even an empty one, gets a click
		// handler.
		if (storeUrl == null)
		{
			vRowView.findViewById(R.id.website).setVisibility(View.INVISIBLE);
		}
		else
		{
			final TextView priceView = (TextView) vRowView.findViewById(R.id.site);
			priceView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// storeUrl is captured as a final local, so each row's listener opens its own
					// store's page.
					ViewUtils.startWebViewActivity(mContext, storeUrl);
				}
			});
		}

	}

	private void price(final View vRowView, final StoresInfo vStoreInfo)
	{
		final TextView priceView = (TextView) vRowView.findViewById(R.id.productPrice);
		priceView.setText(ViewUtils.formatPrice(vStoreInfo.getStoreInfo().getPrice()));
	}

	private void distance(final View vRowView, final StoresInfo vStoreInfo)
	{
		final TextView priceView = (TextView) vRowView.findViewById(R.id.vendorDistance);
		priceView.setText(getDistanceString(vStoreInfo));
	}

	private void storeName(final View vRowView, final StoresInfo vStoreInfo)
	{
		final TextView vendorName = (TextView) vRowView.findViewById(R.id.vendorName);
		// Either a null location or a null name shows an empty string.
		String name = vStoreInfo.getStoreInfo().getLocation() == null ? null : vStoreInfo.getStoreInfo().getLocation().getName();
		if (name == null)
		{
			name = "";
		}
		vendorName.setText(name);
	}

	private void setAddressEmpty(final TextView vStreetView, final TextView vCityStateZipView, final TextView vPhoneView)
	{
		vStreetView.setText("");
		vCityStateZipView.setText("");
		vPhoneView.setText("");
	}

	private void formatAddress(final TextView vStreetView, final TextView vCityStateZipView, final Location vLocation)
	{
		// setup the address
		Address address = vLocation.getAddress();

		if (address != null)
		{

			String address1 = address.getAddress1() == null ? "" : address.getAddress1();

			vStreetView.setText(address.getAddress1());

			String city = address.getCity();
			if (city == null)
			{
				city = "";
			}

			String state = address.getState();
			if (state == null)
			{
				state = "";
			}

			String zip = address.getPostal();
			if (zip == null)
			{
				zip = "";
			}

			// Null parts become empty but the separators stay: city "Springfield", a null state
			// and zip "12345" give "Springfield,   12345".
			vCityStateZipView.setText(city + ", " + state + "  " + zip);
		}
		else
		{
			// With no address object both address lines are cleared.
			vStreetView.setText("");
			vCityStateZipView.setText("");
		}

	}

	private void formatPhone(final TextView vPhoneView, final Location vLocation)
	{
		final String phone = vLocation.getPhone();

		if (phone != null)
		{
			// Every non-digit is dropped before a format is chosen, so "555.123.4567" and "(555)
			// 123-4567" both become "5551234567".
			final String digits = phone.replaceAll("[^0-9]", "");
			String formattedPhone = digits;
			// Ten digits give "(555) 123-4567", seven give "123-4567", eleven give "1 (555)
			// 123-4567"; any other length shows the bare digits.
			if (digits.length() == 10)
			{
				formattedPhone = String.format("(%s) %s-%s", digits.substring(0, 3), digits.substring(3, 6),
						digits.substring(6, 10));
			}
			else if (digits.length() == 7)
			{
				formattedPhone = String.format("%s-%s", digits.substring(0, 3), digits.substring(3, 7));
			}
			else if (digits.length() == 11)
			{
				formattedPhone = String.format("%s (%s) %s-%s", digits.substring(0, 1), digits.substring(1, 4),
						digits.substring(4, 7), digits.substring(7, 11));
			}
			vPhoneView.setText(formattedPhone);
			vPhoneView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					// The tel: URI uses the phone text as stored, not the digit-only form;
					// ACTION_CALL dials at once, which Android allows only when the app holds the
					// CALL_PHONE permission.
					callIntent.setData(Uri.parse("tel:" + phone));
					mContext.startActivity(callIntent);
				}
			});

		}
		else
		{
			vPhoneView.setText("");
		}
	}

	private String getDistanceString(final StoresInfo vStoreInfo1)
	{
		String retVal = "";
		try
		{
			final Double storeDistance =
					vStoreInfo1.getStoreInfo().getLocation().getDistance().getDistance();
			final String lDistanceUnits =
					vStoreInfo1.getStoreInfo().getLocation().getDistance().getUnits();

			// Locale.US forces a '.' separator and one decimal place: 2.36 with units "mi" becomes
			// "2.4 mi".
			final String distanceStr = String.format(Locale.US, "%.1f", storeDistance);

			retVal = distanceStr + " " + lDistanceUnits;
		}
		catch (Exception e)
		{

		}

		// Any exception while reading location, distance or units, such as a null link in that
		// chain, is caught and leaves the empty string.
		return retVal;
	}
}
