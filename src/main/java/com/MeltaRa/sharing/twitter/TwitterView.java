/*
 * Activity where the user edits and posts a tweet, with an optional checkbox to follow the brand
 * account. TwitterService.share opens it with TWEETER_AUTHENTICATED true. Otherwise it is opened
 * by the OAuth callback, finishes the authorization first, and closes if that fails. The tweet
 * button shows a progress dialog and runs the tweet and any follow on a background thread, then
 * closes the view. Progress state is kept in static fields so that a newly created instance shows
 * the dialog again.
 */
package com.MeltaRa.sharing.twitter;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.sharing.ShareManager;
import com.MeltaRa.view.SLButton;

public class TwitterView extends NavigationDrawerBaseActivity 
{
	
	public static final String TWEETER_AUTHENTICATED 	= "tweeter_authenticated";
	public static final String NO_TWITTER 				= "no_twitter";
	public static final String TW_TOKEN 				= "TW_TOKEN";
	public static final String TW_SECRET_TOKEN 			= "TW_SECRET_TOKEN";
	
	private static final String STATE_NORMAL 			= "normal";
	private static final String STATE_IN_PROGRESS 		= "in_progress";
	
	/**
	 * Static so it outlives the activity; onCreate shows the dialog again while a tweet is still
	 * in progress.
	 */
	private static String dialogState;
	/**
	 * Static and volatile so the background thread dismisses the dialog of the newest instance,
	 * not the one that existed when the tweet started.
	 */
	private static volatile ProgressDialog sActiveProgressDialog;

	private EditText						mTweetTxt;
	private SLButton 						mTweetBtn;
	private CheckBox 						mFollowBrandChk;	
	private ProgressDialog 					mProgressDialog;
	private TwitterService 					mTwService;
	private LanguageManager					mLanguageManager;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.twitter_view);
		
		// Taken from the ShareManager singleton so the request token stored by oAuthLogin is
		// available for the callback exchange.
		mTwService				= ShareManager.getInstance(this).getTwitterService();
		
		// A missing extra means the activity was opened by the OAuth redirect, whose data URI
		// holds the verifier.
		if (getIntent().getBooleanExtra(TWEETER_AUTHENTICATED, false) == false) 
		{
			//If for some reason the intent didn't include authentication information, don't stick around
			if (mTwService.handleAuthorizationIntent(getIntent()) == false) {
				finish();
			}
		}


		mLanguageManager		= new LanguageManager(this);
		
		// set global hooks
		mProgressDialog 		= new ProgressDialog(this);
		mProgressDialog.setMessage(getStringResource(R.string.txt_twitter_sending, "Posting tweet"));
		mProgressDialog.setCancelable(false);
		// Updated on every create so a running tweet thread dismisses this instance's dialog.
		sActiveProgressDialog	= mProgressDialog;
		
		// ensure the dialog is still displayed if the user has navigated away
		// from tab and come back
		if (dialogState == STATE_IN_PROGRESS) {
			mProgressDialog.show();
		}
		
		setTitle(getStringResource(R.string.txt_twitter_tweet, "Tweet"));

		mTweetBtn = (SLButton) findViewById(R.id.tweetBtn);
		mTweetBtn.setText(getStringResource(R.string.txt_twitter_tweet, "Tweet"));
		mTweetBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				tweet();
			}
		});
		
		mTweetTxt = (EditText)findViewById(R.id.shareEditText);
		
		try
		{
			// If no share data has been built yet the getter returns null, and the text field is
			// left empty.
			String tweetText = mTwService.getTwitterShareData().getTweetText();
			mTweetTxt.setText(tweetText);
			// Puts the cursor at the end of the prefilled text.
			mTweetTxt.setSelection(tweetText.length());
		}
		catch(NullPointerException e)
		{
			
		}
		
		
		
		//Setup follow screenName option
		mFollowBrandChk 	= (CheckBox)findViewById(R.id.chk_followbrand);
        // Cleared first so a hidden checkbox reads unchecked and tweet never follows the brand.
        mFollowBrandChk.setChecked(false);
        
		if (mTwService.isFollowBrandDisplayActive()) {
			String screenName = mTwService.getBrandScreenName();
			String txt;
			
			txt = mLanguageManager.removeToken(R.string.screen_share_tw_followprompt, "{APP_BRAND_HANDLE}", screenName);
				
			mFollowBrandChk.setText(txt);
			// Checked by default whenever the follow option is shown.
			mFollowBrandChk.setChecked(true);
		} else {
			//Hide the check box
			mFollowBrandChk.setVisibility(View.GONE);
		}
	}

	private void tweet()
	{
		mProgressDialog.show();
		// Set before the thread starts so an activity recreated mid-tweet shows the dialog again.
		dialogState = STATE_IN_PROGRESS;
		
		
		final Toast toast = Toast.makeText(this, "Message", Toast.LENGTH_SHORT);
		
		new Thread() {
			public void run() 
			{
				// Blocks on the network call; the text is read at the moment the thread runs.
				boolean status = mTwService.tweet(mTweetTxt.getText().toString());

				//Follow the brand if the tweet went out and the option is checked
				if (status == true && mFollowBrandChk.isChecked()) {
					// Runs only after a successful tweet with the box checked, and its result is
					// ignored.
					mTwService.followBrand();
				}
				
				if(!status) {
					toast.setText(getStringResource(R.string.txt_tweet_failed, "Error sending tweet."));
					toast.show();
				}
				
				// Dismissed through the static reference so the dialog of the currently shown
				// instance closes.
				sActiveProgressDialog.dismiss();
				dialogState 		= STATE_NORMAL;
				
				//Finish tweet view once complete
				finish();
			
		    }
		}.start();
		
	}

	
	/**
	 * Dismisses the progress dialog when the configuration changes.
	 */
	//Fixes Orientation change
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// The dialog is dismissed while dialogState is left unchanged.
		mProgressDialog.dismiss();
	}
	
    @Override
	protected void onPause() {
		super.onPause();
		
		// dialogState stays in progress here, so a newly created instance shows the dialog again.
		if (mProgressDialog.isShowing()) {
		   mProgressDialog.dismiss();
		}
	}

}
