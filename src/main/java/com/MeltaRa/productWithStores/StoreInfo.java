package com.MeltaRa.productWithStores;

import com.MeltaRa.product.Product;

/**
 * A store selling the product: where it is, its price and the product as the store lists it.
 */
public class StoreInfo
{
	private Location location;
	private Double price;
	private Product product;

	public Location getLocation()
	{
		return location;
	}

	public Double getPrice()
	{
		return price;
	}

	public Product getProduct()
	{
		return product;
	}
}
