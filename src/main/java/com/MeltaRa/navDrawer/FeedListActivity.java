package com.MeltaRa.navDrawer;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.R;
import com.MeltaRa.SLActionCallback;
import com.MeltaRa.ads.GoogleBannerAdsManager;
import com.MeltaRa.ads.SLAdManager;
import com.MeltaRa.app.AppManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.LiveFeedDBAdapter;
import com.MeltaRa.lists.LiveFeedDBManager;
import com.MeltaRa.lists.LiveFeedListItem;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.manager.EnvironmentConfigManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.view.dialog.SLAlertDialog;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Shows live scans from the server. The feed is stored in a local database and shown through a
 * cursor adapter. While the screen is active it polls again REFRESH_INTERVAL ms after each
 * successful response.
 */
public class FeedListActivity extends NavigationDrawerBaseActivity implements View.OnClickListener {

    // constants for dialogues
    private static final int DIALOG_LIVEFEED_INTRO = 1;

    // constants of how often view should be refreshed
    private static final long REFRESH_INTERVAL = 5000;

    // http query
    private static final String CHANNEL_MELTARA = "1d";            // resolverUrl type for ScanL!fe server

    // messages used for updating the live feeds
    private static final int MSG_REFRESH_LIFEFEED   = 101;
    private static final int MSG_REFRESH_CURSOR     = 102;

    // ad manager
    private SLAdManager mAdManager = null;

    // feed list adaptor
    private LiveFeedDBAdapter mListAdapter;

    // SDK Manager
    private SDKManager mSDKManager = null;

    // language manager
    private LanguageManager mLanguageManager = null;

    // NetworkClient
    private NetworkClient mNetworkClient;

    // handler
    private Handler mHandler;

    // build config manager
    private SLBuildConfigManager mBuildConfigManager;

    // flurry manager
    private SLFlurryManager mFlurryManager;

    // stored preferences
    private SLPreferenceManager mPreferenceManager;

    private ScanListDBManager scanListDBManager;

    // environment config manager
    private EnvironmentConfigManager mEnvironmentConfigManager;

    private GoogleBannerAdsManager mgoogleBannerAdsManager;

    // latest timestamp of data received from server
    private long mLatestTimeStamp = -1;
    private boolean isAdditiveRefresh;

    /**
     * Static, so the flag is shared by every instance of this activity, not just this one.
     */
    private static boolean mPaused = false;

    private LiveFeedDBManager liveFeedDBManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_list);

        super.onCreateDrawer(savedInstanceState, this);

        // instantiate manager needed
        AppManager app = (AppManager) getApplication();
        AppManager appManager = app.getInstance();

        liveFeedDBManager = appManager.getLiveFeedDBManager();
        scanListDBManager = appManager.getmDBManager();
        mBuildConfigManager = appManager.getmBuildConfigManager();
        mFlurryManager = appManager.getmFlurryManager();
        mEnvironmentConfigManager = appManager.getmEnvironmentConfigManager();
        mLanguageManager = appManager.getmLanguageManager();

        // The database is opened before the adapter below is built on it.
        liveFeedDBManager.open("live_feed_db");

        mHandler = new LiveFeedMessageHandler();

        mNetworkClient = new NetworkClient(this, new MyNetworkHandler());
        mPreferenceManager = SLPreferenceManager.getInstance(this);

        // hook to the list adapter
        mListAdapter = new LiveFeedDBAdapter (this, liveFeedDBManager);
        ListView listView = (ListView) findViewById(android.R.id.list);

        // query the bounds of the list divider
        listView.getDivider().getBounds();
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onListItemClick((ListView) adapterView, view, position, id);
            }
        });

        mSDKManager = SDKManager.getInstance(this);

        // Boolean.valueOf gives true only for "true", in any letter case. Any other value leaves
        // the banner off.
        Boolean isShowBannerAd = Boolean.valueOf(getString(R.string.conf_banner_ad_enable));
        if(isShowBannerAd) {
            mgoogleBannerAdsManager = new GoogleBannerAdsManager(this, this);
            PublisherAdView adView = (PublisherAdView) findViewById(R.id.publisherAdView);
            mgoogleBannerAdsManager.loadBannerAds(adView);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // indicate activity is no longer paused
        mPaused = false;

        // resume normal operations
        mNetworkClient.resume();

        // start refreshing live feed list
        refreshLiveFeed(-1);

        // enable continuous updating of live feed data
        mListAdapter.resume();

        // register a page view for this activity / screen
        mFlurryManager.logPageView("live_feed");

        // see if we should show the live feed introduction
        if (!mPreferenceManager.getLivefeedIntroShown()) {
            // Shown on every resume until the user presses OK, because only the positive button
            // sets the flag.
            showDialog(DIALOG_LIVEFEED_INTRO);
        }

        // resume ads
        if (mAdManager != null) {
            mAdManager.resume();
        }

        SLLocationManager.getInstance(this).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // set activity paused flag to true
        mPaused = true;

        // turn off continuous updating of live feed data
        mListAdapter.pause();

        // no longer process online requests
        mNetworkClient.pause();

        // pause ads
        if (mAdManager != null) {
            mAdManager.pause();
        }

        SLLocationManager.getInstance(this).stop();

        // Drops the managed dialog instance, so the next showDialog builds a fresh one.
        removeDialog(DIALOG_LIVEFEED_INTRO);

        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // stop any current ads
        if (mAdManager != null) {
            mAdManager.finish();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.live_feed_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        if (item.getItemId() == R.id.livefeed_refresh) {
            // A manual refresh always does a full reload, not an additive one.
            refreshLiveFeed(-1);
            returnValue = true;
        } else {
            // default call to OptionMenu handler
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Creates a dialog box that is to be presented to the user.
     *
     * @param id The ID of the dialog to be created.
     * @return The displayed dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Returns null for any id other than the intro dialog.
        SLAlertDialog dialog = null;

        // live feed introduction dialog
        if (id == DIALOG_LIVEFEED_INTRO) {
            dialog = new SLAlertDialog(this);
            dialog.setTitle(mLanguageManager.getString(R.string.livefeed_intro_title, "Live Feed IntroductionActivity"));
            dialog.setMessage(mLanguageManager.getString(R.string.livefeed_intro_message, "View live scans from products and 2D codes around the world. You can click on a product to view information like prices and reviews."));

            // define the ok button
            dialog.setPositiveButton(mLanguageManager.getString(R.string.cmd_ok, "OK"), new SLActionCallback() {
                @Override
                public void onClick(View view) {
                    mPreferenceManager.setLivefeedIntroShown();
                }
            });
        }

        return dialog;
    }

    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The cast relies on every row view from the adapter being a LiveFeedListItem.
        LiveFeedListItem item = (LiveFeedListItem) view;
        String resolverUrl = item.getResolverURL();

        // fetch barcode from Resolver URL
        String barCode = scanListDBManager.getBarcodeFromResolverUrl (resolverUrl);

        // insert livefeed barcode scan into Scan Listing DB
        Boolean exists = scanListDBManager.historyItemExistsInDb(barCode);

        // Inserts a history row only when the barcode is not already recorded, so a scan is never
        // stored twice.
        if (!exists) {
            // insert scan record into DB
            scanListDBManager.insertScanRecord(ScanListDBManager.TYPE_HISTORY, barCode, resolverUrl);
        }
        mListAdapter.onItemClick(item);

        // register a barcode scan Flurry View
        mFlurryManager.logBarcodeScanEvent("livefeed", CHANNEL_MELTARA);
    }

    @Override
    public void onClick(View view) {
        // INTENTIONAL: Nothing happens here for this screen
    }

    /**
     * Inner class for handling network requests and responses.
     */
    private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler {

        @Override
        public void handleNetworkSuccess(InputStream input) {
            // store the live feed records received from the online server
            long timeStamp = liveFeedDBManager.updateLivefeedRecords(input, isAdditiveRefresh);
            // A non-positive result keeps the previous timestamp, so the next poll asks from the
            // same point again.
            if (timeStamp > 0) {
                // new data received, update the time stamp
                mLatestTimeStamp = timeStamp;
            }

            // refresh cursor to use the newly replaced db records
            mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);

            // set a delay before fetching for new data from server
            mHandler.removeMessages(MSG_REFRESH_LIFEFEED);
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_LIFEFEED, REFRESH_INTERVAL);
        }

        @Override
        public void handleNetworkFailure(String errorMessage, int errorCode) {
            // If the device is connected, the fault is treated as a server error and shown as a
            // toast. If there is no connectivity, the network dialog is shown.
            if (mNetworkClient.isDeviceConnected(null)) {
                mNetworkClient.showSLServerErrorToast();
            } else {
                mNetworkClient.showNetworkErrorDialog();
            }
        }
    }

    /**
     * Inner class for handling messages periodically in this activity.
     */
    private class LiveFeedMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {

                case MSG_REFRESH_LIFEFEED:
                    // send request to server for any updates only if activity is not paused
                    if (!mPaused) {
                        refreshLiveFeed(mLatestTimeStamp);
                    }
                    break;

                case MSG_REFRESH_CURSOR:
                    mListAdapter.changeCursor(liveFeedDBManager.getAllRecordsSortByTime());
                    break;

                default:
                    // do nothing
                    break;
            }
        }
    }

    /**
     * Send a http request for live feed list to the meltara server.
     * If this request is to fetch for additive feeds, add to the http get query string the timestamp of the latest data already received previously
     * @param timeStamp - time stamp of the latest feed record received previously
     */
    private void refreshLiveFeed(long timeStamp) {
        String url;

        // A positive timestamp asks the server only for newer records, which are merged instead of
        // replacing the stored ones. For example, 12345 appends "&timestamp=12345".
        if (timeStamp > 0L) {
            // this request is an additive request, record so that it can be handled properly
            isAdditiveRefresh = true;

            url = getFeedUrl() + "&timestamp=" + Long.toString(timeStamp);
        } else {
            isAdditiveRefresh = false;
            mHandler.removeMessages(MSG_REFRESH_LIFEFEED);
            url = getFeedUrl();
        }

        // replace the old records if it's not an additive request
        mNetworkClient.sendRequest(url, !isAdditiveRefresh);
    }

    private String getFeedUrl() {
        // Builds base + "?feedtype=1d&feedcount=5&appid=<id>&userid=<enc>&language=<enc>". The
        // user id and language are URL-encoded; the app id is appended as is. The base URL is
        // assumed to carry no query string of its own.
        StringBuffer feedUrl = new StringBuffer(mEnvironmentConfigManager.getAppLiveFeedUrl());
        feedUrl
                .append("?feedtype=")
                .append(CHANNEL_MELTARA)
                .append("&feedcount=")
                .append("5")
                .append("&appid=")
                .append(mSDKManager.getAppId())
                .append("&userid=")
                .append(URLEncoder.encode(mSDKManager.getUserId()))
                .append("&language=")
                .append(URLEncoder.encode(mLanguageManager.getLanguage()));
        return feedUrl.toString();
    }
}
