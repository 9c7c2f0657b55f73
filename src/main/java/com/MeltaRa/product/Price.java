/*
 * salesPrice is a primitive double, so an unset price reads as 0.0, unlike the productWithStores
 * Price, whose Double can be null. The display text is kept separately in formattedPrice.
 */
package com.MeltaRa.product;

/**
 * One vendor's price for a product, or the summary row of the nearby stores.
 */
public class Price
{
	private double salesPrice;
	private String formattedPrice;
	private boolean nearbyStores;
	private String vendor;

	public double getSalesPrice()
	{
		return salesPrice;
	}

	public void setSalesPrice(double salesPrice)
	{
		this.salesPrice = salesPrice;
	}

	public String getFormattedPrice()
	{
		return formattedPrice;
	}

	public void setFormattedPrice(String formattedPrice)
	{
		this.formattedPrice = formattedPrice;
	}

	public boolean isNearbyStores()
	{
		return nearbyStores;
	}

	public void setNearbyStores(boolean nearbyStores)
	{
		this.nearbyStores = nearbyStores;
	}

	public String getVendor()
	{
		return vendor;
	}

	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}
}
