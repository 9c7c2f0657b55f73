package com.MeltaRa.BarcodeScanner;

import com.MeltaRa.BarcodeScanner.CodeActions.ActionData;

import java.util.ArrayList;

/**
 * The resolver's answer for one code: status (0 = resolved), the code's value, type and title,
 * and its actions in the order the resolver sent them.
 */
public class DecodeResult
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_BAD_RESPONSE = 2;

	private String mBarcodeValue;
	private String mBarcodeType;
	private int mStatusCode = STATUS_OK;
	private String mCodeTitle;
	private ArrayList<ActionData> mActionData;

	public String getBarcodeValue()
	{
		return mBarcodeValue;
	}

	public void setBarcodeValue(String barcodeValue)
	{
		mBarcodeValue = barcodeValue;
	}

	public String getBarcodeType()
	{
		return mBarcodeType;
	}

	public void setBarcodeType(String barcodeType)
	{
		mBarcodeType = barcodeType;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public void setStatusCode(int statusCode)
	{
		mStatusCode = statusCode;
	}

	public String getCodeTitle()
	{
		return mCodeTitle;
	}

	public void setCodeTitle(String codeTitle)
	{
		mCodeTitle = codeTitle;
	}

	public ArrayList<ActionData> getActionData()
	{
		return mActionData;
	}

	public void setActionData(ArrayList<ActionData> actionData)
	{
		mActionData = actionData;
	}
}
