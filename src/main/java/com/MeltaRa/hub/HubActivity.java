/*
 * Shows the main hub screen: a scanner view plus four feature buttons whose contents depend on
 * build configuration, and launches the chosen feature. init, called from onCreate, builds
 * mMenuOrder, whose position 0 is always the scanner and whose positions 1 to 4 fill the four
 * buttons. onResume labels the buttons from those positions, and onClick maps a button back to the
 * same position. The scan history database and network client are opened or resumed in onResume
 * and closed or paused in onPause. Choosing history sends a network request whose outcome, handled
 * by the inner handler, opens the history screen.
 */
package com.MeltaRa.hub;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.MeltaRa.DisplayCode;
import com.MeltaRa.LiveFeedOld;
import com.MeltaRa.MoreOld;
import com.MeltaRa.QRCardIntro;
import com.MeltaRa.R;
import com.MeltaRa.app.AppManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.history.HistoryActivity;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.manager.SLAccountManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.AboutActivity;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.scanner.ScannerActivity;
import com.MeltaRa.setting.SettingsActivity;
import com.MeltaRa.view.HubIrisView;
import com.MeltaRa.view.SLHubItemView;
import com.MeltaRa.view.dialog.HelpMenuDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Hub screen listing the app's main features.
 *
 */
public class HubActivity extends NavigationDrawerBaseActivity implements View.OnClickListener {
    /**
     * Number of feature buttons in the layout; menu order positions 1 to N_ITEMS fill them, while
     * position 0 is the scanner, shown separately by the iris view.
     */
    private static final int N_ITEMS = 4;
    private static org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(HubActivity.class);
    /**
     * Features in display order, built once in init; onResume, onClick and getButtonForFeature all
     * index into it, so they all depend on the same ordering.
     */
    private List<HubItem> mMenuOrder;
    /**
     * Known features: itemNum is the value compared when labelling and dispatching, a zero title
     * id means no title resource, and a null launchActivity means the feature is handled in code
     * or does nothing.
     */
    public enum HubItem {
        SCANNER_FEATURE(1, 0, ScannerActivity.class),
        HISTORY_FEATURE(2, R.string.title_my_scans, null),
        MY_OFFERS_FEATURE(3, R.string.title_my_offers, null), 
        LIVE_FEED_FEATURE(4, R.string.title_scan_Live, LiveFeedOld.class),
        UNLOCK_DEALS_FEATURE(5, 0, null), 
        SETTING_FEATURE(6, R.string.cmd_more, MoreOld.class),
        HELP_FEATURE(7, R.string.title_help, null),
        ABOUT_FEATURE(8, R.string.title_about, AboutActivity.class), 
        CREATE_CODE_FEATURE(9, R.string.title_qr_card, DisplayCode.class);
        
        private Integer itemNum;
        private int titleStringResourceId;
        public Class launchActivity;
        
        HubItem(Integer itemNum, int titleStringResourceId, Class activityToLaunch) {
            this.itemNum = itemNum;
            this.titleStringResourceId = titleStringResourceId;
            this.launchActivity = activityToLaunch;
        }
    }
    
    @InjectView(R.id.hub_feature_scanner) private HubIrisView mScannerIris;
    /**
     * Buttons 0 to 3, looked up in init in the order hub_feature_1 to hub_feature_4, so button
     * index i shows menu position i + 1.
     */
    private SLHubItemView[] mFeatureItems;
    private ScanListDBManager mDBManager;
    private SLPreferenceManager mPreferenceManager;
    /**
     * Build-level switch read once in init and passed on to the settings screen.
     */
    private boolean mBrowserPromptEnabled;
    private NetworkClient mNetworkClient;
    private SLAccountManager mAccountManager;
    private HubHelper mHubHelper;
    
    /**
     * Handle click events on any of the menu items.  Launches the appropriate
     * activities for each one.
     * @param v Pointer to the view that sent the click.
     */
    @Override
    public void onClick(final View v) {
        final int clickedViewNum = v.getId();
        if (R.id.hub_feature_1 == clickedViewNum) {
            launchActivity(1);
        } else if (R.id.hub_feature_2 == clickedViewNum) {
            launchActivity(2);
        } else if (R.id.hub_feature_3 == clickedViewNum) {
            launchActivity(3);
        } else if (R.id.hub_feature_4 == clickedViewNum) {
            launchActivity(4);
        }
    }

    
    /**
     * Returns the hub button showing the given feature, or null if the
     * feature has no button.
     */
    public SLHubItemView getButtonForFeature(HubItem feature){
    	SLHubItemView button = null;
    	// indexOf yields -1 for a feature not in the order and 0 for the scanner, and both return
    	// null. For example, LIVE_FEED_FEATURE at position 3 gives mFeatureItems[2], while a
    	// feature at position 5 or 6 also gets null.
    	int featureNum = mMenuOrder.indexOf(feature);
    	// Menu positions 1..N_ITEMS map to buttons 0..N_ITEMS-1
    	if(featureNum>= 1 && featureNum <=mFeatureItems.length){
    		button = mFeatureItems[featureNum-1];
    	}
    	return button;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be an AppManager; all managers used by this
        // screen come from it.
        final AppManager appMgr = ((AppManager) getApplication()).getInstance();
        this.mDBManager = appMgr.getmDBManager();
        this.mBuildConfigManager = appMgr.getmBuildConfigManager();
        this.mFlurryManager = appMgr.getmFlurryManager();
        this.mAccountManager = appMgr.getmAccountManager();
        this.mHubHelper = new HubHelper();
        // init must run after these fields are set, because it reads mDBManager and
        // mBuildConfigManager.
        init();
    }

 
    public void init() {
        mMenuOrder = new ArrayList<HubItem>(10);
        mFeatureItems = new SLHubItemView[N_ITEMS];
        getWindow().setWindowAnimations(R.style.fade_out);
        // The content view must be set before the findViewById calls below, otherwise they return
        // null and the listener loop fails.
        setContentView(R.layout.hub);
        mFeatureItems[0] = (SLHubItemView) findViewById(R.id.hub_feature_1);
        mFeatureItems[1] = (SLHubItemView) findViewById(R.id.hub_feature_2);
        mFeatureItems[2] = (SLHubItemView) findViewById(R.id.hub_feature_3);
        mFeatureItems[3] = (SLHubItemView) findViewById(R.id.hub_feature_4);
        for (final SLHubItemView view : mFeatureItems) {
            view.setOnClickListener(this);
        }
        mDBManager.open("scan_history_db");
        mPreferenceManager = SLPreferenceManager.getInstance(this);
        
        mNetworkClient = new NetworkClient(this, new MyNetworkHandler());
        mBrowserPromptEnabled = mBuildConfigManager.isWebPromptEnabled();
        if (mBrowserPromptEnabled) {
            // Reads the stored browser prompt setting, passing the build's default, and writes the
            // result back so the preference is stored explicitly.
            final boolean prefBrowserPromptOn = mPreferenceManager
                    .getBrowserPromptIsOn(mBuildConfigManager.isWebPromptDefaultOn());
            mPreferenceManager.setBrowserPromptIsOn(prefBrowserPromptOn);
        }
        /*
         * Determine the order in which features will be displayed
         */
        mMenuOrder.add(HubItem.SCANNER_FEATURE);
        mMenuOrder.add(HubItem.HISTORY_FEATURE);
        if (mBuildConfigManager.isCreateCodeEnabled()) {
            mMenuOrder.add(HubItem.CREATE_CODE_FEATURE);
        }
        if (mBuildConfigManager.isLiveFeedEnabled()) {
            mMenuOrder.add(HubItem.LIVE_FEED_FEATURE);
        }
        // Before this check the list holds at most 4 entries, so settings, help and about are
        // always appended. With both options enabled the order is scanner, history, create code,
        // live feed, settings, help, about; with neither it is scanner, history, settings, help,
        // about.
        if (mMenuOrder.size() < N_ITEMS + 1) {
            mMenuOrder.add(HubItem.SETTING_FEATURE);
            mMenuOrder.add(HubItem.HELP_FEATURE);
            mMenuOrder.add(HubItem.ABOUT_FEATURE);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        //perform the queries to handle scan history records...
        mDBManager.open("scan_history_db");
        // Paired with the pause in onPause, as the database open is paired with its close.
        mNetworkClient.resume();
        mScannerIris.initAnimation();
        
        mAccountManager.storeEmailAccounts();

        /*
         * Set feature items from the ordered list.
         */
        for (int i = 0; i < N_ITEMS; i++) {
            // Position i + 1 skips the scanner at 0; init always leaves at least five entries, so
            // positions 1 to 4 exist. Help and about get text but no image, and a feature without
            // a branch gets placeholder text.
            final int menuOption = mMenuOrder.get(i + 1).itemNum;
            if (HubItem.HISTORY_FEATURE.itemNum == menuOption) {
                mFeatureItems[i].setText(getUpperCaseStringResource(HubItem.HISTORY_FEATURE.titleStringResourceId));
                mFeatureItems[i].setImage(R.drawable.myscans);
            } else if (HubItem.LIVE_FEED_FEATURE.itemNum == menuOption) {
                mFeatureItems[i].setText(getUpperCaseStringResource(HubItem.LIVE_FEED_FEATURE.titleStringResourceId));
                mFeatureItems[i].setImage(R.drawable.discover);
            } else if (HubItem.MY_OFFERS_FEATURE.itemNum == menuOption) {
                mFeatureItems[i].setText(getUpperCaseStringResource(HubItem.MY_OFFERS_FEATURE.titleStringResourceId));
                mFeatureItems[i].setImage(R.drawable.deals);
            } else if (HubItem.CREATE_CODE_FEATURE.itemNum == menuOption) {
                mFeatureItems[i].setText(getUpperCaseStringResource(HubItem.CREATE_CODE_FEATURE.titleStringResourceId));
                mFeatureItems[i].setImage(R.drawable.qr);
            } else if (HubItem.SETTING_FEATURE.itemNum == menuOption) {
                mFeatureItems[i].setText(getUpperCaseStringResource(HubItem.SETTING_FEATURE.titleStringResourceId));
                mFeatureItems[i].setImage(R.drawable.more);
            } else if (HubItem.HELP_FEATURE.itemNum == menuOption) {
                mFeatureItems[i].setText(getUpperCaseStringResource(HubItem.HELP_FEATURE.titleStringResourceId));
            } else if (HubItem.ABOUT_FEATURE.itemNum == menuOption) {
                mFeatureItems[i].setText(getUpperCaseStringResource(HubItem.ABOUT_FEATURE.titleStringResourceId));
            } else {
                mFeatureItems[i].setText("UNIMPLEMENTED");
            }
        }
    }
    
    @Override
    protected void onPause() {
        // Teardown runs before super.onPause, mirroring onResume, which sets up after
        // super.onResume.
        mDBManager.close();
        mNetworkClient.pause();
        mScannerIris.releaseAnimation();
        super.onPause();
    }
    
    private void launchActivity(final int menuPos) {
        // menuPos comes from onClick as 1 to 4, the button index plus one; itemNum is unboxed for
        // each comparison.
        final int menuOption = mMenuOrder.get(menuPos).itemNum;
        if (HubItem.SCANNER_FEATURE.itemNum == menuOption) {
            launchActivity(HubItem.SCANNER_FEATURE.launchActivity);
        } else if (HubItem.HISTORY_FEATURE.itemNum == menuOption) {
            // History is not launched here; it opens once the network response reaches
            // MyNetworkHandler.
            handleHistRequest();
        } else if (HubItem.LIVE_FEED_FEATURE.itemNum == menuOption) {
            launchActivity(HubItem.LIVE_FEED_FEATURE.launchActivity);
        } else if (HubItem.MY_OFFERS_FEATURE.itemNum == menuOption) {
        	// Offers has no activity to launch
        } else if ((HubItem.CREATE_CODE_FEATURE.itemNum == menuOption) && 
        		(mPreferenceManager.isQRcardIntroShown())) {
                // Create code opens the QR card screen once the intro has been shown, and the
                // intro screen otherwise.
                launchActivity(HubItem.CREATE_CODE_FEATURE.launchActivity);
        } else if ((HubItem.CREATE_CODE_FEATURE.itemNum == menuOption) && 
        		(!mPreferenceManager.isQRcardIntroShown())) {
        		launchActivity(QRCardIntro.class);
        } else if (HubItem.SETTING_FEATURE.itemNum == menuOption) {
            // The settings screen receives the browser prompt flag under "browser_prompt_config",
            // the same as the options menu's more item.
            launchActivity(HubItem.SETTING_FEATURE.launchActivity, "browser_prompt_config", mBrowserPromptEnabled);
        } else if (HubItem.HELP_FEATURE.itemNum == menuOption) {
        	 final HelpMenuDialog dialog = new HelpMenuDialog(this);
             dialog.show();
        } else if (HubItem.ABOUT_FEATURE.itemNum == menuOption) {
            launchActivity(HubItem.ABOUT_FEATURE.launchActivity);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true only for about, more and help; any other id returns false without calling
        // the superclass.
        boolean selected = false;
        final int option = item.getItemId();
        if (option == R.id.about) {
            launchActivity(AboutActivity.class);
            selected = true;
        } else if (option == R.id.more) {
            launchActivity(SettingsActivity.class, "browser_prompt_config", mBrowserPromptEnabled);
            selected = true;
        } else if (option == R.id.help) {
            final HelpMenuDialog dialog = new HelpMenuDialog(this);
            dialog.show();
            selected = true;
        }
        return selected;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.hub_main_menu, menu);
        return true;
    }
    
    private void handleHistRequest() {
        final SDKManager sdkMgr = SDKManager.getInstance(this);
        final String url = sdkMgr.getHistListUrl();
        // With no history URL from the SDK, no request is sent, so neither handler method runs and
        // the history screen does not open.
        if (url != null) {
            mNetworkClient.sendRequest(url);
        }
    }
    
    private String getUpperCaseStringResource(int stringId) {
    	// Uppercasing applies only when the build config enables it; otherwise the resource text
    	// is returned unchanged.
    	String string = mBuildConfigManager.isHubItemTextCaps()?getStringResource(stringId).toUpperCase():getStringResource(stringId);
    	return string;
    }
    
    /**
     * Network response handler that launches the history activity in
     * response to the history list request.  A parameter is passed along
     * to HistoryActivity that tells whether the history was updated from
     * the network.
     * 
     *
     */
    private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler {

        /**
         * Launches history activity with "update" parameter set to false.
         */
        @Override
        public void handleNetworkFailure(final String error, final int statusCode) {
            // Failure still opens history, with "false" passed as a string so that screen knows
            // its records were not refreshed.
            launchActivity(HistoryActivity.class, "hist_update", "false");
        }
        
        /**
         * This handles processing of the network response by passing it to the
         * database manager to update the history records.
         * Afterwards, the History activity is launched with the "update"
         * parameter set to true.
         */
        @Override
        public void handleNetworkSuccess(final InputStream xmlStream) {
            // Records are updated before the launch so the history screen reads the refreshed
            // data.
            mDBManager.updateHistoryRecords(xmlStream, false);
            launchActivity(HistoryActivity.class, "hist_update", "true");
        }
    }

}
