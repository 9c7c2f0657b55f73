package com.MeltaRa.productWithStores;

/**
 * A named product attribute, e.g. "Size" = "12 oz".
 */
public class Attribute
{
	private String name;
	private String value;

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
