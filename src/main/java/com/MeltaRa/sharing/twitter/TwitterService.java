/*
 * Handles Twitter OAuth sign-in, tweeting and following the brand account with twitter4j. share
 * builds the tweet text and then either starts OAuth in the browser or opens TwitterView when
 * credentials are already cached. oAuthLogin stores the client and request token. The redirect
 * back to the callback URL reaches handleAuthorizationIntent, which needs those stored values from
 * the same instance. It exchanges the verifier for an access token, caches the token and secret in
 * preferences, and can pass a profile string to the listener. tweet and followUser each build a
 * new client from the cached credentials.
 */
package com.MeltaRa.sharing.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.sharing.ShareData;
import com.MeltaRa.sharing.ShareManager;
import com.MeltaRa.sharing.ShareServiceListener;
import com.google.inject.Singleton;

import java.net.URLEncoder;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

@Singleton
public class TwitterService 
{
	private static Logger LOGGER = LoggerFactory.getLogger(TwitterService.class);
	private static TwitterService mTwServiceInstance			= null;
	/**
	 * A 401 from Twitter makes tweet clear the cached credentials, so isAuthenticated fails and
	 * the next share starts OAuth again.
	 */
	private static final int AUTHENTICATION_ERROR_CODE			= 401;
	//Community Data
	private static final int COMMUNITY_TWITTER					= 2;

    /**
     * Query parameter names used by generateProfileString.
     */
    private static final String PROFILE_STR_USER_ID				= "uid";
    private static final String PROFILE_STR_USER_NAME			= "uname";
    private static final String PROFILE_STR_SCREEN_NAME			= "screenname";
    private static final String PROFILE_STR_FOLLOWER_COUNT		= "followerscount";
    private static final String PROFILE_STR_FRIENDS_COUNT		= "friendscount";
    private static final String PROFILE_STR_STATUS_COUNT 		= "statuscount";		
    private static final String PROFILE_STR_PICTURE_URL 		= "profilepictureurl";
    private static final String PROFILE_STR_COMMUNITY_ID 		= "communityid";
    private static final String PROFILE_STR_COMM_TOKEN			= "communityToken";
    private static final String PROFILE_STR_COMM_SECRET			= "communitySecret";

	
	/**
	 * Set by oAuthLogin and reused by handleAuthorizationIntent to exchange the verifier; both
	 * steps must run on the same instance.
	 */
	private Twitter twitter;
	private RequestToken requestToken; 	
	/**
	 * Set by share, read by TwitterView to prefill the text, and passed to the listener once a
	 * tweet succeeds.
	 */
	private TwitterShareData mShareData;
	private ShareServiceListener shareListener;
	private final String mConsumerKey;
	private final String mConsumerSecret;
	private final String mCallbackURL;
	private final String mBrandScreenName;

	private SLPreferenceManager mPreferenceManager;
	private Context mContext;
	private LanguageManager mLanguageManager;
	/**
	 * Read only in handleAuthorizationIntent, to decide whether to fetch and report the user's
	 * profile after a new sign-in.
	 */
	private boolean mSendProfileData = false;
	
	public TwitterShareData getTwitterShareData() {
		return mShareData;
	}
	
	@Inject
	public TwitterService(Context context) 
	{		
		Resources resources = context.getResources();
		mConsumerKey = resources.getString(R.string.conf_twitter_consumer_key);
		mConsumerSecret = resources.getString(R.string.conf_twitter_consumer_secret);
		
		mCallbackURL = resources.getString(R.string.conf_intent_scheme) + "://" + 
							resources.getString(R.string.conf_twitter_intent_host);
		mBrandScreenName = resources.getString(R.string.conf_twitter_brand_handle);

		mPreferenceManager = SLPreferenceManager.getInstance(context);
		mContext = context;
		mLanguageManager = new LanguageManager(context);
		
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Main method, aggregates checks (cached login, tweet option visible, etc),
	 * And renders Twitter tweet view (or authorization view, if not previously authorized).
	 * 
	 * @param shareData
	 */
	public void share (ShareData shareData)
	{
		// The tweet text is built before either branch, so it is ready when TwitterView opens
		// directly or after OAuth.
		mShareData = getTwitterShareData(shareData);
				
		//Already authenticated, so bring up tweet view. Otherwise, bring up auth view.
		if (isAuthenticated() == false) {
			oAuthLogin();
		} else{
			Intent intent = new Intent();
			intent.setClass(mContext, TwitterView.class);
			// The extra tells TwitterView to skip the authorization exchange that it performs when
			// opened from the callback.
			intent.putExtra(TwitterView.TWEETER_AUTHENTICATED, true);
			
			mContext.startActivity(intent);
		}
	}

	
	/**
	 * Posts this tweet with the cached credentials
	 * 
	 * @param tweetText - String
	 */
	public boolean tweet(String tweetText) 
	{
		boolean status 							= false;
		String twitToken 						= mPreferenceManager.getTwitterToken();
		String twitSecret 						= mPreferenceManager.getTwitterSecret();
		// A new client is made on each call from the cached token and secret.
		twitter4j.Twitter twitter 				= new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
		AccessToken oAuthAccessToken			= new AccessToken(twitToken, twitSecret);

		twitter.setOAuthAccessToken(oAuthAccessToken);
		
        try {
        	// Trigger rest call to post tweet
        	twitter.updateStatus(tweetText);
        	
    		// The listener hears only about a tweet that succeeded, and before true is returned.
    		if(shareListener != null)
    			shareListener.onShareFinished(ShareManager.SHARE_VIA_TWITTER, mShareData);

            status = true;
        }
        catch (TwitterException te) {
            // This catches the application specific exceptions
            te.printStackTrace();
            // Credentials are dropped only on 401; other failures keep them and just return false.
            if(te.getStatusCode() == AUTHENTICATION_ERROR_CODE) {
            	mPreferenceManager.removeTwitterCredentials();
            }
        }
        catch (Exception e) {
        	// This catches any other exceptions
        	
        }

		return status;
	}
	

	/**
	 * 
	 * @param screenName
	 * @return whether the user is now followed
	 */
	private boolean followUser(String screenName) 
	{
		String twitToken 						= mPreferenceManager.getTwitterToken();
		String twitSecret 						= mPreferenceManager.getTwitterSecret();
		boolean status 							= false;
		twitter4j.Twitter twitter				= new TwitterFactory().getInstance();

		twitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
		AccessToken oAuthAccessToken			= new AccessToken(twitToken, twitSecret);

		twitter.setOAuthAccessToken(oAuthAccessToken);

		try
		{ 
			@SuppressWarnings("unused")
			User user = twitter.createFriendship(screenName);
			// True only when createFriendship returns without throwing.
			status = true;
		}
		catch(Exception e) 
		{
			LOGGER.error(e.getMessage());
		}

		return status;
	}
	
	
	/**
	 * Follows the brand account and records it. Always returns false.
	 */
	public boolean followBrand() 
	{
		String screenName = getBrandScreenName();
		
		// A null screen name skips the network call; the followed flag is set only after a follow
		// succeeds, which later hides the checkbox through isFollowBrandDisplayActive.
		if (screenName != null && followUser(screenName) == true) {
			// record the fact that we did follow the brand
			mPreferenceManager.setTwitterBrandFollowed(true);
		}
		
		return false;
	}
	
	
	
	/**
	 * Handles the return authorization intent from Twitter
	 * 
	 * @param intent - Intent original intent that started this activity
	 * 
	 * @return boolean whether Twitter has been successfully authenticated
	 */
	public boolean handleAuthorizationIntent(Intent intent) {
		String verifier = null;
		String twitToken = null;
		String twitSecret = null;
		boolean authenticated = false;

		
		// Any exception here, whether from a missing data URI or a failed token exchange, leaves
		// token and secret null and so counts as failure.
		try 
		{
			// Fetch call back URI and continue
			Uri uri = intent.getData();
			verifier = uri.getQueryParameter("oauth_verifier");
			
			// sending our found "oauth_verifier" to get 'real' Access Token
			AccessToken oAuthAccessToken = twitter.getOAuthAccessToken(requestToken, verifier);
			
			// update the flag with user token and secret for one-time authentication
			twitToken = oAuthAccessToken.getToken();
			twitSecret = oAuthAccessToken.getTokenSecret();

		} 
		catch (Exception e) 
		{
		}

		// If it was successful, update flag and cache token/secret.
		if(twitToken != null && twitSecret != null) {
			// Cached in preferences, where isAuthenticated, tweet and followUser read them.
			mPreferenceManager.setTwitterToken(twitToken);
			mPreferenceManager.setTwitterSecret(twitSecret);
			authenticated = true;
		}
		
		// The profile is fetched only after a successful sign-in with the flag set, and it is
		// reported with sharing method 1.
		if (authenticated == true && mSendProfileData == true) 
		{
			try 
			{
				/* Sending user profile info to server
				*/
				long twitUser = twitter.getId();			
				User user = twitter.showUser(twitUser);

				shareListener.onProfileAvailable(1, generateProfileString(user));

			} 
			catch (TwitterException e) { LOGGER.error(e.getMessage()); }
		}
		else if (authenticated == false)
			Toast.makeText(mContext, "Could not authenticate your twitter account. Please try again", Toast.LENGTH_LONG).show();

		
		return authenticated;
	}
	


	/**
	 * Returns null as the brand follow option is inactive if the screen name has
	 * not been provided.
	 * 
	 * @return
	 */
	public String getBrandScreenName() 
	{

		// Blank or "-1" after trimming counts as not configured; " -1 " returns null.
		if (mBrandScreenName == null
				|| "".equalsIgnoreCase(mBrandScreenName.trim())
				|| "-1".equals(mBrandScreenName.trim())) {
			return null;
		} else {
			return mBrandScreenName;
		}
	}

	public boolean isFollowBrandDisplayActive() 
	{

		boolean status = false;

		// The checkbox is offered only when a brand handle is configured and it has not been
		// followed yet.
		if (getBrandScreenName() != null
				&& !mPreferenceManager.isTwitterBrandFollowed()) 
		{
			status = true;
		}

		return status;
	}

	/**
	 * 
	 * @param user
	 * @return
	 */
    private String generateProfileString(User user)
    {
    	// Starts with "&" so ShareManager can append it right after action=userprofile. The result
    	// looks like "&communityid=2&uid=42&uname=...". Names and the picture URL are URL-encoded,
    	// while the counts are added as plain numbers.
    	String	profileData = "";
    	
    	//Generate userprofile string to post to server
    	profileData += "&";
    	profileData += PROFILE_STR_COMMUNITY_ID 	+ "=" 	+ COMMUNITY_TWITTER;
    	profileData += "&" + PROFILE_STR_USER_ID 		+ "=" 	+ user.getId();
    	profileData += "&" + PROFILE_STR_USER_NAME 		+ "=" 	+ URLEncoder.encode(user.getName());
    	profileData += "&" + PROFILE_STR_SCREEN_NAME 	+ "=" 	+ URLEncoder.encode(user.getScreenName());
    	profileData += "&" + PROFILE_STR_FOLLOWER_COUNT + "=" 	+ user.getFollowersCount();
    	profileData += "&" + PROFILE_STR_FRIENDS_COUNT 	+ "=" 	+ user.getFriendsCount();
    	profileData += "&" + PROFILE_STR_STATUS_COUNT 	+ "=" 	+ user.getStatusesCount();
    	profileData += "&" + PROFILE_STR_PICTURE_URL 	+ "=" 	+ URLEncoder.encode(user.getProfileImageURL().toString());
    	profileData += "&" + PROFILE_STR_COMM_TOKEN 	+ "=" 	+ URLEncoder.encode(mConsumerKey);
    	profileData += "&" + PROFILE_STR_COMM_SECRET 	+ "=" 	+ URLEncoder.encode(mConsumerSecret);

    	return profileData;
    }
	
	public void oAuthLogin() 
	{
		try 
		{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			     StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			     StrictMode.setThreadPolicy(policy); 
			}

			//  oAuth Login
			twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
			// The request token carries the callback URL so that the tokens come back directly
			requestToken = twitter.getOAuthRequestToken(mCallbackURL);
			
			String url = requestToken.getAuthenticationURL();

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NO_HISTORY keeps the authorization page out of the back stack once the user leaves
			// it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			mContext.startActivity(intent);
			
		} 
		catch (TwitterException e) 
		{
		    	Toast.makeText(mContext, mLanguageManager.getString(R.string.txt_twitter_failed_auth , "Unable to start Twitter."), Toast.LENGTH_LONG).show();
		    	LOGGER.error(e.getMessage());
		}
	}

	public void registerListener(ShareServiceListener callback)
	{
		this.shareListener = callback;
	}
	
	public void setSendProfileData(boolean bOption)
	{
		this.mSendProfileData = bOption;
	}

	private boolean isAuthenticated() 
	{
		// Checks only that both values are present, not that Twitter still accepts them; a 401 in
		// tweet clears them.
		String token 	= mPreferenceManager.getTwitterToken();
		String secret 	= mPreferenceManager.getTwitterSecret();

		return (token != null  && secret != null);
	}


	/**
	 * 
	 * @param shareData
	 * @return
	 */
	private TwitterShareData getTwitterShareData(ShareData shareData)
	{
		TwitterShareData twShareData = new TwitterShareData(shareData);
		StringBuffer strBuffer = new StringBuffer();
		String brandStr = null;
		String tweetText = null;
		
		// The template's {APP_URL} token is replaced with the share link.
		tweetText = mLanguageManager.removeToken(R.string.screen_share_tw_tweet, "{APP_URL}", twShareData.getLink());
		
		// The text is assembled in order: the shareData text, then the filled template, then the
		// brand message after a space unless it is empty or "-1".
		strBuffer.append(shareData.getText());
		strBuffer.append(tweetText);
		//Retrieve brand text
		brandStr = mContext.getResources().getString(R.string.conf_twitter_brand_message);
		if(brandStr != null && !"".equalsIgnoreCase(brandStr) && !"-1".equals(brandStr))
		{
			strBuffer.append(" " + brandStr);
		}

		twShareData.setTweetText(strBuffer.toString());
		
		return twShareData;
	}
	

}
