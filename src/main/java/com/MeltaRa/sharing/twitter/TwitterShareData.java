package com.MeltaRa.sharing.twitter;

import com.MeltaRa.sharing.ShareData;

/**
 * Share data with the text of the tweet made from it.
 */
public class TwitterShareData extends ShareData
{
	private String mTweetText;

	public TwitterShareData(ShareData shareData)
	{
		setLink(shareData.getLink());
		setText(shareData.getText());
		setAppPageName(shareData.getAppPageName());
	}

	public String getTweetText()
	{
		return mTweetText;
	}

	public void setTweetText(String tweetText)
	{
		mTweetText = tweetText;
	}
}
