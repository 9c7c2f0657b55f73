/*
 * Shows a list of recent scans fetched from a server and kept in a local database, polling for
 * newer entries while the screen is visible. Each resume does a full fetch. Each successful
 * response is written to the database, the newest timestamp is kept, the list cursor is reloaded,
 * and another fetch is queued five seconds later asking only for records newer than that
 * timestamp. Pausing stops the network client, list adapter, ads and location updates, and mPaused
 * drops queued fetches. Failures show a server error toast when the device is connected, otherwise
 * a network error dialog.
 */
package com.MeltaRa;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.ads.AmobeeAdManager;
import com.MeltaRa.ads.MMAdManager;
import com.MeltaRa.ads.SLAdManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.CustomListActivityBase;
import com.MeltaRa.lists.LiveFeedDBAdapter;
import com.MeltaRa.lists.LiveFeedDBManager;
import com.MeltaRa.lists.LiveFeedListItem;
import com.MeltaRa.manager.EnvironmentConfigManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.inject.Inject;

/**
 * Activity to show the live feed
 * 
 */
public class LiveFeedOld extends CustomListActivityBase implements
		View.OnClickListener{

	private static final int DIALOG_LIVEFEED_INTRO = 1;
	/**
	 * Delay in milliseconds between a successful response and the next fetch.
	 */
	private static final long REFRESH_INTERVAL = 5000;

	private static final int MSG_REFRESH_LIFEFEED = 101;
	private static final int MSG_REFRESH_CURSOR= 102;

	@Inject
	private EnvironmentConfigManager mEnvironmentConfigManager;
	@Inject
	private SLBuildConfigManager mBuildConfigManager;
	@Inject
	private SLFlurryManager mFlurryManager;
	@Inject
	private LiveFeedDBManager mDBManager;
	private LiveFeedDBAdapter mListAdapter;

	private SLAdManager mAdManager = null;
	private SLPreferenceManager mPreferenceManager;
	private SDKManager mSDKManager = null;
	private NetworkClient mNetworkClient;

	@Inject
	private LanguageManager mLanguageManager = null;

	private LiveFeedMessageHandler mHandler;

	/**
	 * Stays at -1 until a response returns a positive timestamp; while it is -1, each queued fetch
	 * is a full one.
	 */
	private long mLatestTimeStamp = -1;
	/**
	 * Set by each request and read by the response handler, so it reflects the most recent request
	 * sent.
	 */
	private boolean isAdditiveRefresh;
	private boolean mPaused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The database is opened before the adapter that reads from it is built.
		mDBManager.open("live_feed_db");
		setContentView(R.layout.live_feed);

		mHandler = new LiveFeedMessageHandler();
		mNetworkClient = new NetworkClient(this, new MyNetworkHandler());
		mPreferenceManager = SLPreferenceManager.getInstance(this);
		mListAdapter = new LiveFeedDBAdapter(this, mDBManager);
		setListAdapter(mListAdapter);
		RelativeLayout scanbuyBannerLayout = (RelativeLayout) findViewById(R.id.livefeed_adViewLayout);
		// An ad value of 1 or 2 chooses between two ad managers; any other value leaves mAdManager
		// null, and every ad call below is skipped.
		if (mBuildConfigManager.getAdValue() == 1) {
			mAdManager = MMAdManager.newInstance(this, false);
		} else if (mBuildConfigManager.getAdValue() == 2) {
			mAdManager = AmobeeAdManager.newInstance(this, false,
					2);
		}
		if (mAdManager !=null) {
			mAdManager.addAdView2Holder(scanbuyBannerLayout,
					14, this);
		}

		mSDKManager = SDKManager.getInstance(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;

		mNetworkClient.resume();
		// Passing -1 forces a full fetch, which also drops any queued poll.
		refreshLiveFeed(-1l);	
		mListAdapter.resume();
		mFlurryManager.logPageView("live_feed");

		// The intro appears on each resume until its OK button is pressed; removeDialog in onPause
		// drops it so it is rebuilt next time.
		if (!mPreferenceManager.getLivefeedIntroShown()) {
			showDialog(DIALOG_LIVEFEED_INTRO);
		}

		if (mAdManager != null) {
			mAdManager.resume();
		}
		
		SLLocationManager.getInstance(this).start();
	}

	@Override
	protected void onPause() {
		// Pause background thread
		mPaused = true;
		mListAdapter.pause();
		mNetworkClient.pause();

		if (mAdManager != null) {
			mAdManager.pause();
		}
		
		SLLocationManager.getInstance(this).stop();
		
		removeDialog(DIALOG_LIVEFEED_INTRO);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mAdManager != null) {
			mAdManager.finish();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.live_feed_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();

		if (id == R.id.livefeed_refresh) {
			refreshLiveFeed(-1l);
		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LIVEFEED_INTRO:
			SLAlertDialog alertDlg = new SLAlertDialog(LiveFeedOld.this);
			alertDlg.setTitle(mLanguageManager.getString(
					R.string.livefeed_intro_title, "Live Feed IntroductionActivity"));
			alertDlg.setMessage(mLanguageManager.getString(
					R.string.livefeed_intro_message,
					"View live scans from products and 2D codes around the world. "
							+ "You can click on a product to view information "
							+ "like prices and reviews."));
			alertDlg.setPositiveButton(
					mLanguageManager.getString(R.string.cmd_ok, "OK"),
					new SLActionCallback() {

						@Override
						public void onClick(View view) {
							mPreferenceManager.setLivefeedIntroShown();
						}
					});
			dialog = alertDlg;
			break;
		}

		return dialog;
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The cast relies on every row the adapter supplies being a LiveFeedListItem view.
		LiveFeedListItem liveItem = (LiveFeedListItem) v;
		mListAdapter.onItemClick(liveItem);
		mFlurryManager.logBarcodeScanEvent("livefeed",
				"1d");

	}


	/**
	 * @param timestamp
	 * 
	 * timestamp > 0 : load additive Recod : live
	 * timestamp = -1 : load top 5 Record : first time
	 */
	private void refreshLiveFeed(long timestamp) {
		String url;
		// A timestamp above 0 requests only newer records. 0 or below requests the full list, for
		// example "<base>?feedtype=1d&feedcount=5&appid=..&userid=..&language=.." with
		// "&timestamp=.." appended only in the additive case.
		if (timestamp > 0) {
			isAdditiveRefresh = true;
			url = getFeedUrl() +"&timestamp="+Long.toString(timestamp);
		}
		else {
			isAdditiveRefresh = false;
			// A full fetch drops any queued poll; the response handler queues a fresh one once the
			// reply arrives.
			mHandler.removeMessages(MSG_REFRESH_LIFEFEED);
			url = getFeedUrl();		
		}	
		// The second argument is true only for the full fetch.
		mNetworkClient.sendRequest(url, isAdditiveRefresh?false:true);	
	}

	private String getFeedUrl(){
		// The user id and language are URL-encoded with the platform default charset; the app id
		// is appended as is.
		return new StringBuffer(mEnvironmentConfigManager.getAppLiveFeedUrl())

			.append("?feedtype=1d&feedcount=5")
			.append("&appid="+mSDKManager.getAppId())
			.append("&userid="+URLEncoder.encode(mSDKManager.getUserId()))
			.append("&language="+URLEncoder.encode(mLanguageManager.getLanguage()))
			.toString();

	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
	}

	private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler{

		/* (non-Javadoc)
		 * @see com.MeltaRa.network.NetworkClient.NetworkResponseHandler#handleNetworkFailure(java.lang.String, int)
		 */
		@Override
		public void handleNetworkFailure(String response, int status) {

			// No next poll is queued on failure, so polling stops until the next resume or a
			// manual refresh from the menu.
			if (mNetworkClient.isDeviceConnected(null)) {
				mNetworkClient.showSLServerErrorToast();
			} else {
				mNetworkClient.showNetworkErrorDialog();
			}

		}

		/* (non-Javadoc)
		 * @see com.MeltaRa.network.NetworkClient.NetworkResponseHandler#handleNetworkSuccess(java.io.InputStream)
		 */
		@Override
		public void handleNetworkSuccess(InputStream in) {

			// A non-positive return leaves the previous timestamp in place, so the next poll asks
			// from the same point.
			long timestamp = mDBManager.updateLivefeedRecords(in, isAdditiveRefresh);
			if (timestamp >0) {
				mLatestTimeStamp = timestamp;
			}
			// The cursor swap is sent as a message so that it runs on mHandler's thread, the main
			// thread on which onCreate built the handler.
			mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
			// Removing any pending poll first keeps at most one poll queued.
			mHandler.removeMessages(MSG_REFRESH_LIFEFEED);
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_LIFEFEED, REFRESH_INTERVAL);
		}
	}

	private class LiveFeedMessageHandler extends Handler {

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {
			case MSG_REFRESH_LIFEFEED:
				// A poll that fires while paused is dropped; onResume restarts with a full fetch.
				if (!mPaused)
					refreshLiveFeed(mLatestTimeStamp);					
				break;
			case MSG_REFRESH_CURSOR:
				mListAdapter.changeCursor(mDBManager.getAllRecordsSortByTime());					
				break;
			}
		}		
	}

}
