/*
 * A click calls the listener with the button itself, and the listener reads getShareData from it.
 * Nothing happens until both a listener and share data are set.
 */
package com.MeltaRa.sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * A button that shares the data it carries through its listener.
 */
public class ShareButton extends ImageButton implements View.OnClickListener
{
	public interface ShareButtonListener
	{
		public void onShareButtonClick(ShareButton caller);
	}

	private ShareData mShareData;
	private ShareButtonListener mListener;

	public ShareButton(Context context)
	{
		super(context);
		// The button is its own click listener; calling setOnClickListener again elsewhere
		// replaces it and stops the share callback.
		setOnClickListener(this);
	}

	public ShareButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnClickListener(this);
	}

	public ShareData getShareData()
	{
		return mShareData;
	}

	public void setShareData(ShareData shareData)
	{
		mShareData = shareData;
	}

	public void setShareButtonListener(ShareButtonListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onClick(View v)
	{
		// A click with no listener or no data is ignored without any message.
		if (mListener != null && mShareData != null)
			mListener.onShareButtonClick(this);
	}
}
