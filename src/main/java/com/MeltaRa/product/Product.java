package com.MeltaRa.product;

import com.MeltaRa.productWithStores.StoresInfo;

import java.util.List;

/**
 * A product as the all-info service describes it: barcode, name, description, image, its page and
 * the nearby stores that sell it.
 */
public class Product
{
	private String barcode;
	private String name;
	private String description;
	private String imageUrl;
	private String productUrl;
	private List<StoresInfo> storesInfo;

	public String getBarcode()
	{
		return barcode;
	}

	public void setBarcode(String barcode)
	{
		this.barcode = barcode;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public String getProductUrl()
	{
		return productUrl;
	}

	public List<StoresInfo> getStoresInfo()
	{
		return storesInfo;
	}
}
