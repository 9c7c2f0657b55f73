/*
 * A plain holder with getters and setters. salesPrice is a boxed Double, so callers must check for
 * null before unboxing it. formattedPrice is the display text kept apart from it.
 */
package com.MeltaRa.productWithStores;

/**
 * One provider's price for a product; the price may be unknown (null).
 */
public class Price
{
	private Double salesPrice;
	private String formattedPrice;
	private String providerName;
	private String vendor;

	public Double getSalesPrice()
	{
		return salesPrice;
	}

	public void setSalesPrice(Double salesPrice)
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

	public String getProviderName()
	{
		return providerName;
	}

	public void setProviderName(String providerName)
	{
		this.providerName = providerName;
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
