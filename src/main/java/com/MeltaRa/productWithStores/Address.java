/*
 * Getters only; nothing in this class sets the fields, so they stay null unless filled from
 * outside.
 */
package com.MeltaRa.productWithStores;

/**
 * Postal address of a store.
 */
public class Address
{
	private String address1;
	private String city;
	private String state;
	private String postal;

	public String getAddress1()
	{
		return address1;
	}

	public String getCity()
	{
		return city;
	}

	public String getState()
	{
		return state;
	}

	public String getPostal()
	{
		return postal;
	}
}
