package com.MeltaRa.productWithStores;

/**
 * One entry of a product's nearby-stores list.
 */
public class StoresInfo
{
	private StoreInfo storeInfo;

	public StoreInfo getStoreInfo()
	{
		return storeInfo;
	}
}
