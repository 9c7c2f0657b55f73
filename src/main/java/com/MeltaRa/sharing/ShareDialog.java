/*
 * Tapping any of the four buttons dismisses the dialog. Email, Twitter and Facebook pass the data
 * to the ShareManager for this activity. The share data is static, so one value serves every
 * instance and must be set before the tap.
 */
package com.MeltaRa.sharing;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.MeltaRa.R;

/**
 * Lets the user pick how to share the data set with setShareData: email, Twitter or Facebook.
 */
public class ShareDialog extends Dialog implements View.OnClickListener
{
	private static ShareData mShareData;
	private final Activity mActivity;

	public ShareDialog(Activity activity)
	{
		super(activity);
		mActivity = activity;
	}

	public static void setShareData(ShareData shareData)
	{
		mShareData = shareData;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.cmd_share);
		setContentView(R.layout.share_dialog);
		findViewById(R.id.share_email).setOnClickListener(this);
		findViewById(R.id.share_twitter).setOnClickListener(this);
		findViewById(R.id.share_facebook).setOnClickListener(this);
		findViewById(R.id.share_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Stays 0 for cancel or any other id, and then nothing is shared.
		int type = 0;
		int id = v.getId();
		if (id == R.id.share_email)
			type = ShareManager.SHARE_VIA_EMAIL;
		else if (id == R.id.share_twitter)
			type = ShareManager.SHARE_VIA_TWITTER;
		else if (id == R.id.share_facebook)
			type = ShareManager.SHARE_VIA_FACEBOOK;
		// Dismissed before sharing, so the share starts after the dialog is closed.
		dismiss();
		if (type != 0 && mShareData != null)
			ShareManager.getInstance(mActivity).share(type, mShareData);
	}
}
