/*
 * Routes share requests: the Twitter and Facebook types both go to one TwitterService, and the
 * email type opens a chooser with a prefilled mail intent. The manager registers itself as that
 * service's listener. Profile strings come back through onProfileAvailable and are posted with
 * NetworkModule. receiveResponse then marks the profile as sent, using the service type that share
 * stored. Finished shares come back through onShareFinished to be logged. One instance is kept per
 * process, while the static context is swapped on every getInstance call.
 */
package com.MeltaRa.sharing;

import android.content.Context;
import android.content.Intent;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.network.NetworkModule;
import com.MeltaRa.network.NetworkModuleListener;
import com.MeltaRa.sharing.twitter.TwitterService;

import java.io.InputStream;

public class ShareManager implements NetworkModuleListener, ShareServiceListener 
{	
	public static final int SHARE_VIA_EMAIL 		= 1;
	public static final int SHARE_VIA_FACEBOOK		= 2;
	public static final int SHARE_VIA_TWITTER 		= 3;
	/**
	 * Created on the first getInstance call, so the services built in the constructor keep that
	 * first context.
	 */
	private static ShareManager mInstance			= null;
	/**
	 * Static and replaced by each getInstance caller; share and receiveResponse use whichever
	 * context was passed last.
	 */
	private static Context mContext					= null;
	private NetworkModule mNetworkModule			= null;
	private SLFlurryManager mFlurryManager			= null;
	private LanguageManager mLanguageManager		= null;
	private TwitterService mTwService				= null;
	/**
	 * Written by share and read later by receiveResponse to decide which profile flag to set, so a
	 * second share before the response arrives changes which flag is recorded.
	 */
	private int mCurrentServiceType;
	
	public static ShareManager getInstance(Context context) {
        if (mInstance == null)
        	mInstance = new ShareManager(context);
        
        // Runs even when the instance already exists, so activities started by share launch from
        // the most recent caller's context.
        mContext = context;
        
        return mInstance;
    }	
	
	/**
	 * Private so instances come only from getInstance; TwitterView fetches the same TwitterService
	 * through it, which keeps the OAuth request token available when the callback arrives.
	 */
	private ShareManager(Context context) 
	{
		mTwService		= new TwitterService(context);
		mNetworkModule 	= new NetworkModule(context);
		mFlurryManager 	= new SLFlurryManager(context);
		mLanguageManager= new LanguageManager(context);
	}
	
	public TwitterService getTwitterService() {
		return mTwService;
	}

	public void release() {
	}
	
	/**
	 * Only a request started by postProfileDataToServer can be cancelled here; an open Twitter or
	 * email screen is not affected.
	 */
	public void cancelSharing(){
		if(mNetworkModule != null)
			mNetworkModule.cancelCurrent();
	}
	public void like(String url){
	}
	
	public void share (int type, ShareData shareData)
	{		
        //Save current service Type
        mCurrentServiceType = type;
        // Fetched for every type, but only the Twitter and Facebook branch reads it.
        SLPreferenceManager preferenceManager = SLPreferenceManager.getInstance(mContext);

		switch (type) 
		{
			//Both services share through Twitter
	        case SHARE_VIA_TWITTER:
			// The context is set and the listener registered before share starts the next screen.
			// The profile flag is set just after share returns, which still works because
			// handleAuthorizationIntent reads it only once the browser redirect comes back.
			case SHARE_VIA_FACEBOOK:

				// Set Context for Service
				mTwService.setContext(mContext);
				// Sends tweet completion to onShareFinished and profile strings to
				// onProfileAvailable on this instance.
				mTwService.registerListener(this);
				
				// Send share data
				mTwService.share(shareData);
			
				// Check if profile data has been sent to server. If not, send it.
				if(preferenceManager.getTwitterProfileSent() == false) mTwService.setSendProfileData(true);                    				
				
				break;
				
			case SHARE_VIA_EMAIL:
			 // The link from shareData is put in place of the {APP_URL} token in the body
			 // template.
			 Intent intent = new Intent(android.content.Intent.ACTION_SEND);
 			 
			 //Prefill
			 final String body = mLanguageManager.removeToken(R.string.screen_share_em_body2, "{APP_URL}", shareData.getLink());											
 			 // A single empty address leaves the recipient field for the user to fill in.
 			 intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
 			 intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mLanguageManager.getString(R.string.screen_share_em_subject, "Check out my scan"));
 			 intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
			 // The message/rfc822 type asks the chooser to offer mail-capable apps.
			 intent.setType("message/rfc822");			
			
			// Logged before the chooser opens, so the event counts even if the user backs out
			// without sending.
			mFlurryManager.logScanSharedEvent("Email", shareData);			
			
			// The chooser is given an empty title.
			mContext.startActivity(Intent.createChooser(intent, ""));
			break;
		}
	}

	/**
     * Response of the profile post. Marks the profile of the current service as sent.
     */
    @Override
    public void receiveResponse(InputStream inStream, Exception e, int responseCode) 
    {
    	SLPreferenceManager preferenceManager = null;

		// A response code of -1 or any exception counts as failure, and no flag is written, so the
		// profile is offered again on the next share.
		if(responseCode != -1 && e == null)
		{
        	   preferenceManager =  SLPreferenceManager.getInstance(mContext);
        	   
        	   // Only the Facebook and Twitter types set a flag; an email share leaves both
        	   // untouched.
        	   if (mCurrentServiceType == SHARE_VIA_FACEBOOK)
        		   preferenceManager.setFaceBookProfileSent();
        	   else if(mCurrentServiceType == SHARE_VIA_TWITTER)
        		   preferenceManager.setTwitterProfileSent();
		}        	
	}
	
    /**
     *  Receive data to send to NetworkModule (profile data)
     */
	@Override
	public void onProfileAvailable(int sharingMethod, Object data) 
	{
		// The payload must be a String; any other type throws ClassCastException here, outside the
		// try block.
		String profileData 	= (String)data;
		
		try
		{
			//Send Profile data to server
			postProfileDataToServer(sharingMethod, profileData);
		}
		catch(Exception e)
		{
			
		}
	}
	
    /**
     * Acts only for sharing method 1, which is the value TwitterService passes when it reports a
     * profile.
     */
    private void postProfileDataToServer(int sharingMethod, String profileData)
    {
    	if(sharingMethod == 1){
    		// Registers this instance so that the result of the request reaches receiveResponse.
    		mNetworkModule.setListener(this);
    		// profileData already begins with "&", so "...&action=userprofile" followed by
    		// "&communityid=2&uid=42..." gives "...&action=userprofile&communityid=2&uid=42...".
    		String url = SDKManager.getExistingInstance().getResolverUrlSB() +
						 "&appid=" + SDKManager.getExistingInstance().getAppId() + "&action=userprofile" + profileData;
    		mNetworkModule.sendRequest(url);
    	}
    }
    
    /**
     * Called when share is finished
     * 
     * @param serviceID
     */
    @Override
    public void onShareFinished(int serviceID, ShareData shareData)
    {
    	// Maps the service id to an event label; unknown ids are ignored, and a failure while
    	// logging does not reach the caller that finished the tweet.
    	switch(serviceID)
    	{
    		case ShareManager.SHARE_VIA_FACEBOOK:
    			try{ mFlurryManager.logScanSharedEvent("Facebook", shareData);}catch(Exception e){}
    		break;
    		
    		case ShareManager.SHARE_VIA_TWITTER:
    			try{ mFlurryManager.logScanSharedEvent("Twitter", shareData);}catch(Exception e){}
    		break;
    		
    		default: break;
    	}
    }
}
