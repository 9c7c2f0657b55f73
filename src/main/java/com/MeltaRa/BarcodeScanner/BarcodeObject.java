package com.MeltaRa.BarcodeScanner;

/**
 * One decoded code: its text and the type string sent to the resolver as btype.
 */
public class BarcodeObject
{
	public String barcodeValue;
	public String barcodeTypeStr;

	public BarcodeObject()
	{
	}
}
