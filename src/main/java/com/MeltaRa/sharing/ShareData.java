package com.MeltaRa.sharing;

/**
 * What a share carries: the link, the text and the app page it was shared from.
 */
public class ShareData
{
	private String mLink;
	private String mText = "";
	private String mAppPageName;

	public ShareData()
	{
	}

	public String getLink()
	{
		return mLink;
	}

	public void setLink(String link)
	{
		mLink = link;
	}

	public String getText()
	{
		return mText;
	}

	public void setText(String text)
	{
		mText = text;
	}

	public String getAppPageName()
	{
		return mAppPageName;
	}

	public void setAppPageName(String appPageName)
	{
		mAppPageName = appPageName;
	}
}
