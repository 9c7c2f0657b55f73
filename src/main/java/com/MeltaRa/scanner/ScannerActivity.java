/*
 * Runs the barcode scanner screen: it hosts a scanner view inside a navigation-drawer layout,
 * decodes camera frames or gallery images, and passes each decoded result to an action executor
 * while saving it to a scan history database. Lifecycle callbacks pause and resume the view,
 * network client and database in step, and they use the orientation recorded before leaving the
 * screen to decide whether to restart. A main-thread handler is the single route for manual
 * entries, camera failures, the rating prompt and app-update results. Install and day counters in
 * a separate preferences file, together with scan counters, decide when the rating prompt appears.
 * An update check on a background thread fills the update fields before it signals the handler.
 */
package com.MeltaRa.scanner;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MeltaRa.BarcodeScanner.BarcodeObject;
import com.MeltaRa.BarcodeScanner.DecodeResult;
import com.MeltaRa.BarcodeScanner.DecoderModule;
import com.MeltaRa.BarcodeScanner.MeltaRaDecoderView;
import com.MeltaRa.R;
import com.MeltaRa.SLActionCallback;
import com.MeltaRa.actions.ActionListener;
import com.MeltaRa.actions.SLActionExecutor;
import com.MeltaRa.ads.GoogleBannerAdsManager;
import com.MeltaRa.appUpdate.UpdateMessage;
import com.MeltaRa.coresdk.AppIdHelper;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.scanner.productsearch.ProductSearchManager;
import com.MeltaRa.utils.ImageUtils;
import com.MeltaRa.view.ClearableEditText;
import com.MeltaRa.view.dialog.SLAlertDialog;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Scanner screen that receives decoder callbacks, dialog dismissals and action completion, and
 * resumes decoding after each of them.
 */
public class ScannerActivity extends NavigationDrawerBaseActivity implements DialogInterface.OnDismissListener, MeltaRaDecoderView.DecoderViewListener, ActionListener {

    /**
     * Border thickness in pixels that frameBitmap adds to each side of a barcode image.
     */
    final private static int BORDER_WIDTH = 2;

    /**
     * Gallery images are downsampled until both sides fall below this many pixels.
     */
    final private static int MAX_IMAGE_DIMENSIONS = 1024;

    /**
     * Window brightness override; 1 means full brightness on the 0 to 1 scale used by
     * WindowManager.LayoutParams.
     */
    final private static float BRIGHTNESS = 1;

    public static final int HTTP_SUCCESS = 200;
    /**
     * Standard HTTP status 426 (Upgrade Required); only this status from the update service leads
     * to an update dialog.
     */
    public static final int HTTP_UPDATE_CODE = 426;
    /**
     * Handler message codes for update-check results, kept apart from the MSG_ codes below so one
     * switch can handle them all.
     */
    public static final int NO_UPDATE = 60;
    public static final int UPDATE_NEEDED = 61;
    public static final int ERROR = 62;

    /**
     * Only the presence of this preference key matters: once it is stored, the location-settings
     * dialog is not shown again.
     */
    private static final String CACHE_KEY_LOC = "locationNotification";
    private static final String KEY_EnterpriseUrl = "URL";
    /**
     * Intent extra and saved-state keys that mark a recreated activity, so onCreate skips the
     * rating prompt.
     */
    private static final String KEY_RESTART_ON_ORIENTATION_CHANGE = "restart_orientation";
    private static final String KEY_SAVED_INSTANCE_EXIST = "saved_instance_exist";
    private static final String KEY_SAVED_PRODUCT_SEARCH_TEXT = "productSearchText";
    private static final String MANUAL_ENTRY_TYPE = "text";
    private static final String MSG_BARCODE_B2B = "b2b";
    private static final String MSG_BARCODE_KEY = "barcode";
    /**
     * Message codes handled by MainHandler's switch.
     */
    private static final int MSG_CAMERA_OPEN_FAILED = 6;
    private static final int MSG_SDK_HISTORY_FINISH = 11;
    private static final int MSG_RATE_DIALOG_SHOW = 12;

    public AlertDialog errorUpdate;
    /**
     * Update dialog, kept in a field so onStop and its own negative button can dismiss it.
     */
    public AlertDialog showUpdate;

    /**
     * Name of a separate preferences file that holds the install date, the last-modified date and
     * the day count used by the rating prompt.
     */
    private String preferencesName = "rate_app_cfg";
    private String APP_INSTALL_DATE = "install_date";
    private String LAST_MODIFIED_DATE = "modified_date";
    private String DAY_COUNT = "day_count";

    /**
     * Update-dialog texts and target, written by the update callback on a network thread and read
     * on the main thread after the handler message arrives.
     */
    private String option1;
    private String option2;
    private String upgradeInfo;
    public String updateNeededUrl;
    private String upgradeMessage;
    private String targetAppForUpgrade;
    private String upgradeURL;
    
    private static final int DIALOG_SEARCH = 0;
    private static final int DIALOG_LOCATION_SETTING = 1;
    private static final int DIALOG_RATE_QUERY = 2;

    /**
     * Orientation recorded just before another activity is launched; onResume compares it with the
     * current orientation and then resets it to undefined.
     */
    private int mExitOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Handler created on the thread that builds the activity, so its messages run on the UI
     * thread.
     */
    private MainHandler mHandler = new MainHandler();
    private ScannerView scannerView;
    private String tag = "SL_ScannerActivity";
    /**
     * Request code that marks the result of the gallery picker in onActivityResult.
     */
    private static final int MEDIA_IMAGE_REQUEST_CODE = 85048;

    // Activity launch type
    private static final int LAUNCH_TYPE_STANDALONE_APP = 0;
    private static final int LAUNCH_TYPE_CALLABLE_SDK = 1;

    /**
     * Launch type and SDK flags are set in onCreate to the standalone app values; the handler and
     * finishAsSDK branch on them.
     */
    private int mLaunchType;
    private boolean mIsSDK;

    private SLBuildConfigManager mBuildConfigManager;
    private SLPreferenceManager mPreferenceManager;
    private SharedPreferences mPreferences;
    private NetworkClient mNetworkClient;
    private boolean mSDKHistory;
    private SLFlurryManager mFlurryManager;
    private boolean mRefreshSettingsOnResume;
    /**
     * True between onPause and onResume; while it is set, MainHandler drops every message.
     */
    private boolean mPausing;
    private boolean mShowScannerTarget;
    private SLActionExecutor mActionExecutor;
    /**
     * Set from configuration each time checkIfMoreThanXScans runs; increaseScanCountPreferences
     * counts scans only while it is true.
     */
    private boolean mShowRating;
    /**
     * Scans needed before the rating prompt can be considered.
     */
    private static final int LAUNCH_RATE_SCAN_NUM = 3;
    /**
     * Stored as the scan count after the user chooses to rate; from then on the count no longer
     * increases.
     */
    private static final int RATE_LAUNCHED_FLAG = -1;
    private ScanListDBManager mDBManager;
    private ProductSearchManager mProductSearchManager;
    private SDKManager mCoreSDKMgr = null;
    private LanguageManager mLanguageManager;
    
    private String countryCode;
    private GoogleBannerAdsManager mgoogleBannerAdsManager;

    /**
     * MultiDex.install runs here because it has to run before any class from a secondary dex file
     * is loaded.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        super.attachBaseContext(newBase);

        MultiDex.install(this);
    }

    /**
     * Called when the action executor is done with a result, so scanning continues.
     */
    @Override
    public void actionFinished() {
        Log.d(tag, "Action Finished");
        scannerView.resumeDecoding();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(tag, "Dialog Dismissed");
        scannerView.resumeDecoding();
    }

    /**
     * Decoding stops while another window, such as a dialog, holds focus, and starts again when
     * focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            Log.d(tag, "Gain Focus");
            scannerView.resumeDecoding();
        } else {
            Log.d(tag, "Lose Focus");
            scannerView.pauseDecoding();
        }
    }

    public ScannerView getScannerView() {
        return  this.scannerView;
    }

    /**
     * Order matters: the managers built with the application context and the install-date record
     * come before super.onCreate, while the content view is set and the drawer created only after
     * the scanner view is built and configured.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        Context applicationCtx = getApplicationContext();

        mFlurryManager = new SLFlurryManager(applicationCtx);
        mBuildConfigManager = new SLBuildConfigManager(applicationCtx);
        mProductSearchManager = new ProductSearchManager(applicationCtx);
        mDBManager = new ScanListDBManager(applicationCtx);
        mLanguageManager = new LanguageManager(applicationCtx);

        // Records the install and modified dates on the first run only; a parse failure is logged
        // and creation goes on.
        try {
            saveInstallDate();
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(tag, e.getLocalizedMessage());
        }


        // Any checked exception from the base class is rethrown unchecked, so creation stops.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Log.d(tag, "Scanner Activity Created");

        getWindow().setWindowAnimations(R.style.fade_in);

        // change brightness level for scanner window
        setScreenBrightness();

        mPreferenceManager = SLPreferenceManager.getInstance(this);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mCoreSDKMgr = new SDKManager(getApplicationContext());
        // Network client for error dialogs; dismissing one of them calls onDismiss, which resumes
        // decoding.
        mNetworkClient = new NetworkClient(this, null);
        mNetworkClient.setContentRetrievalFailureMessage(mLanguageManager.getString(R.string.msg_no_connection_pendingscan, ""));
        mNetworkClient.setSLErrorMessage(mLanguageManager.getString(R.string.msg_bad_sl_connection_pending, ""));
        mNetworkClient.setOnDialogDismissListner(this);

        // The database is opened here and again in onResume, and closed in onPause.
        mDBManager.open("scan_history_db");


        mIsSDK = false;
        mLaunchType = LAUNCH_TYPE_STANDALONE_APP;

        mSDKHistory = false;

        // The scanner view receives this activity both as its context and as its listener for
        // decode results and camera failures.
        scannerView = new ScannerView(this, this);

        // The hint toast is shown until the first successful scan, when
        // increaseScanCountPreferences turns it off.
        if (!mPreferenceManager.isScanOnce()) {
            Log.d(tag, "Setting Toast ON");
            scannerView.setShowToast(true);

        }

        // When location fails, the settings dialog is shown only if it has not been shown before,
        // since onCreateDialog stores the key that this check looks for.
        scannerView.enableLocation(new MeltaRaDecoderView.OnLocationFailureListener() {
            @Override
            public void onLocationFailure() {
                if (!mPreferences.contains(CACHE_KEY_LOC))
                    showDialog(DIALOG_LOCATION_SETTING);
            }
        });

        // Devices whose camera orientation cannot be set are fixed to landscape.
        if (! scannerView.canConfigureCameraOrientation())
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if (mSDKHistory)
            return; // in SDK history mode view of decoder is not visible, but it is used to process intent

        // Skip the rating dialog when the activity was recreated
        boolean recreatedForRotation = (getIntent() != null && getIntent().getBooleanExtra(KEY_RESTART_ON_ORIENTATION_CHANGE, false))
                || (savedInstanceState != null && savedInstanceState.getBoolean(KEY_SAVED_INSTANCE_EXIST));
        if (!recreatedForRotation) {
            try {
                showRatingDialogIfApplicable();
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e(tag, e.getLocalizedMessage());
            }
        }

        // Preferences have just been read, so no reload is pending for the first onResume.
        mRefreshSettingsOnResume = false;
        scannerView.setPlayDecodeAudio(mPreferenceManager.getAudioIsOn());

        // Stores the effective browser-prompt setting, using the configured default when the user
        // has never set it.
        if (mBuildConfigManager.isWebPromptEnabled()) {
            boolean dialogIsOn = mPreferenceManager.getBrowserPromptIsOn(mBuildConfigManager.isWebPromptDefaultOn());
            mPreferenceManager.setBrowserPromptIsOn(dialogIsOn);
        }

        mShowScannerTarget = mBuildConfigManager.isShowScannerTarget();
        setActivityResource();

        final ClearableEditText productSearchTextField = scannerView.getProductSearchText();
        // Restores search text that was typed before the activity was recreated.
        if (savedInstanceState != null) {
            productSearchTextField.setText(savedInstanceState.getString(KEY_SAVED_PRODUCT_SEARCH_TEXT));
        }

        if (!mBuildConfigManager.isProductSearchEnabled()) {
            productSearchTextField.setVisibility(View.GONE);
        }
        else {

            productSearchTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // IME_NULL covers the Enter key on hardware keyboards, so it starts a search
                    // just like the keyboard's search action.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                        String searchKeyword = productSearchTextField.getText().toString();
                        Log.d(ScannerActivity.this.tag, "searching for products using text: " + searchKeyword );

                        mProductSearchManager.requestProductSearch(ScannerActivity.this, searchKeyword, 100);
                        mFlurryManager.logEvent("event_user_did_a_product_search");
                        return true;
                    }
                    return false;
                }
            });
        }
        setContentView(R.layout.activity_scan);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_container);
        frameLayout.addView(scannerView);
        // The drawer is created only after the content view exists, because it is attached to that
        // layout.
        super.onCreateDrawer(savedInstanceState, this);

        // Boolean.valueOf gives true only for the string "true" in any letter case; any other
        // configured value leaves banner ads off.
        if(Boolean.valueOf(getString(R.string.conf_banner_ad_enable))){
            mgoogleBannerAdsManager = new GoogleBannerAdsManager(this, this);
            PublisherAdView publisherAdView = (PublisherAdView)findViewById(R.id.publisherAdView);
            mgoogleBannerAdsManager.loadBannerAds(publisherAdView);
        }

        // Scanning still runs without location permission; the user only gets a long toast about
        // it.
        if(!hasLocationPermission())
            Toast.makeText(this, getString(R.string.msg_location_perm_required), Toast.LENGTH_LONG).show();


    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(ScannerActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Changes the brightness of this window only; the device setting is not changed.
     */
    private void setScreenBrightness() {

        // change brightness level for scanner window

        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        float previousBrightness = localLayoutParams.screenBrightness;
        localLayoutParams.screenBrightness = BRIGHTNESS;
        getWindow().setAttributes(localLayoutParams);
        Log.d(tag, "Scanner Activity previous brightness: "
                + previousBrightness + " new " + "brightness = "
                + localLayoutParams.screenBrightness);
    }

    /**
     * Refreshes the title bar and, when the target is enabled, the scanner target chosen in
     * preferences; it also runs on configuration changes.
     */
    private void setActivityResource() {
        scannerView.refreshTitleBarDrawable();

        if (mShowScannerTarget)
            scannerView.setOrSwapTarget(mPreferenceManager.getScannerTargetName());
    }

    /**
     * Resumes the view, the network client and the database, and rebuilds the action executor each
     * time the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Static field on the executor that tags later actions as coming from the scanner.
        SLActionExecutor.scannerSource = "scanner";

        // When the screen returns from an activity it launched in another orientation, a fresh
        // copy is started with the restart flag and this one finishes.
        if (mExitOrientation != Configuration.ORIENTATION_UNDEFINED) {
            if (mExitOrientation != getResources().getConfiguration().orientation) { // Restart activity if it changed orientation
                Intent intent = new Intent(this, ScannerActivity.class);
                intent.putExtra(KEY_RESTART_ON_ORIENTATION_CHANGE, true);
                startActivity(intent);
                finish();
            }
            mExitOrientation = Configuration.ORIENTATION_UNDEFINED;
        }

        // reload preference values only when a refresh was requested
        if (mRefreshSettingsOnResume) {
            scannerView.setPlayDecodeAudio(mPreferenceManager.getAudioIsOn());

            if (mShowScannerTarget)
                scannerView.setOrSwapTarget(mPreferenceManager.getScannerTargetName());

            mRefreshSettingsOnResume = false;
        }

        scannerView.resume();

        mPausing = false;

        // Decode results from this point are handled by this executor, which calls actionFinished
        // when it is done.
        mActionExecutor = SLActionExecutor.getInstance(this, mIsSDK, this);
        SLActionExecutor.setShowBrowserPrompt(mBuildConfigManager.isWebPromptEnabled() && mPreferenceManager.getBrowserPromptIsOn(mBuildConfigManager.isWebPromptDefaultOn()));

        mFlurryManager.logPageView("scanner");

        mNetworkClient.resume();

        mDBManager.open("scan_history_db");

        // check for AppUpdate
        if (mPreferenceManager.getNeedUpdateCheck()) {
            updateNeededUrl = getUpdateUrl();
            CheckVersion mCheckVersion = new CheckVersion();
            new Thread(mCheckVersion).start();
            mPreferenceManager.setNeedUpdateCheck(false);
        }

    }

    /**
     * Decodes the barcode in a picked image in two passes: it first reads only the bounds to
     * choose a sample size, then decodes the downsampled bitmap and hands its pixel buffer to the
     * decoder module. Any failure, including a null URI or running out of memory, ends in the
     * error dialog.
     */
    private void decodeFromGallery(Uri imageUri) {
        boolean decodingSucceeded = false;

        if (imageUri != null) {
            InputStream istream;
            try {
                // Find dimensions
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are allocated.
                options.inJustDecodeBounds = true;
                InputStream boundsStream = getContentResolver().openInputStream(imageUri);
                BitmapFactoryInstrumentation.decodeStream(boundsStream, null, options);
                boundsStream.close();
                // The scale grows 1, 3, 5 and so on until both divided sides are under 1024. A
                // 3000 by 2000 image gives 3000 / 1 = 3000, so the scale becomes 3; then 3000 / 3
                // = 1000 and 2000 / 3 = 666, so the loop stops at 3.
                int scale = 1;
                while (options.outWidth / scale >= MAX_IMAGE_DIMENSIONS || options.outHeight / scale >= MAX_IMAGE_DIMENSIONS) {
                    scale += 2;
                }

                // Instantiate actual bitmap
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                // The stream from the first pass has been consumed and closed, so the URI is
                // opened again.
                istream = getContentResolver().openInputStream(imageUri);
                Bitmap barcode = BitmapFactoryInstrumentation.decodeStream(istream, null, o2);
                istream.close();
                if (barcode == null) {
                    throw new IOException("Image could not be decoded");
                }
                int width = barcode.getWidth();
                int height = barcode.getHeight();

                // Buffer sized at one byte per pixel, filled from the bitmap; the bitmap is
                // recycled right after to free its memory before decoding.
                byte[] barcodeBuffer = new byte[width * height];
                ImageUtils.getImageBuffer(barcodeBuffer, barcode);
                barcode.recycle();

                BarcodeObject barcodeObj = DecoderModule.getInstance(true).decode(barcodeBuffer, width, height, width, height, true, false);
                if (barcodeObj != null) {
                    decodingSucceeded = true;
                    mFlurryManager.logBarcodeScanEvent("image", barcodeObj.barcodeTypeStr);
                    scannerView.handleBarcodeFromGallery(barcodeObj);
                } else {
                    mFlurryManager.logEvent("fail_gallery_decode");
                }
            } catch (FileNotFoundException e) {
                mFlurryManager.logGalleryDecodeError(e.getMessage());
            } catch (IOException e) {
                mFlurryManager.logGalleryDecodeError(e.getMessage());
            } catch (OutOfMemoryError e) {
                mFlurryManager.logGalleryDecodeError(e.getMessage());
            }
        }

        if (!decodingSucceeded) {
            SLAlertDialog dialog = new SLAlertDialog(this);
            dialog.setTitle(getStringResource(R.string.title_gallery_error, "Could Not Read Barcode"));
            dialog.setMessage(getStringResource(R.string.text_gallery_error, "Please try a different image."));
            dialog.setPositiveButton(getStringResource(R.string.cmd_ok, "OK"), null);
            dialog.show();
        }
    }

    /**
     * Returns a new bitmap that is 2 times the border width larger in each dimension, with the
     * barcode drawn inside a black stroke. A 100 by 50 barcode gives a 104 by 54 bitmap with the
     * image placed at (2, 2).
     */
    Bitmap frameBitmap(Bitmap barcode){
        int borderWidth = BORDER_WIDTH;
        int barcodeWidth = barcode.getWidth();
        int barcodeHeight = barcode.getHeight();
        int borderedWidth = barcodeWidth + (borderWidth * 2);
        int borderedHeight = barcodeHeight + (borderWidth * 2);

        Bitmap borderedBarcode = Bitmap.createBitmap(borderedWidth, borderedHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(borderedBarcode);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(0, 0, 0));
        paint.setStrokeWidth(BORDER_WIDTH);

        // Draw a black border, then the barcode inset by the border width
        c.drawRect(0,0,borderedWidth+0, 0+borderedHeight, paint);
        c.drawBitmap(barcode, borderWidth, borderWidth, null);
        return borderedBarcode;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * mPausing is set first, so handler messages arriving while the resources below are released
     * are ignored.
     */
    @Override
    protected void onPause() {
        mPausing = true;
        Log.d(tag, "MeltaRa Paused");
        scannerView.pause();
        mNetworkClient.pause();
        mDBManager.close();
        super.onPause();
    }

    /**
     * The update dialog is dismissed on stop so it is not left showing over a stopped activity.
     */
    @Override
    protected void onStop() {
        Log.d(tag, "MeltaRa Stopped");
        if (mSDKHistory)
            super.onStop();
        else {
            removeDialog(DIALOG_SEARCH);
            super.onStop();
            if (showUpdate != null)
                showUpdate.dismiss();
        }
    }

    /**
     * Releases the view tree of the scanner view before the base class tears down the activity.
     */
    @Override
    protected void onDestroy() {
        unbindDrawables(scannerView);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(tag, "Configuration Changed");

        super.onConfigurationChanged(newConfig);
        setActivityResource();
    }
    
    /**
     * The flag tells onCreate that this is a recreation, so the rating prompt is skipped; the
     * search text is restored in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SAVED_INSTANCE_EXIST, true);
        outState.putString(KEY_SAVED_PRODUCT_SEARCH_TEXT, scannerView.getProductSearchText().getText().toString());
    }

    /**
     * Every key press closes the manual search dialog. restoreFromStandby runs for every key, and
     * Back is consumed only when it reports that the scanner was in standby.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        removeDialog(DIALOG_SEARCH);

        if (scannerView.restoreFromStandby() && keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Builds the managed dialogs for showDialog: manual search, location settings and the rating
     * question. For an unknown id it returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        SLAlertDialog dialog = null;

        if (id == DIALOG_SEARCH) {
            /* Manual search dialog */
            final EditText input = new EditText(this);
            dialog = new SLAlertDialog(this);
            dialog.setTitle(getStringResource(R.string.screen_search_title,
                    "Manual search"));
            dialog.setMessage(getStringResource(R.string.screen_search_label,
                    "Barcode number or product name"));
            dialog.setContent(input);

            dialog.setPositiveButton(getStringResource(R.string.cmd_ok, "OK"),
                    new SLActionCallback() {

                        @Override
                        public void onClick(View v) {
                            // An empty entry is ignored; any other text goes through the handler
                            // as a manual barcode.
                            String keyword = input.getText().toString();
                            if (!keyword.equals(""))
                                messageHelper("barcode", keyword);
                        }
                    });
        } else if (id == DIALOG_LOCATION_SETTING) {
            dialog = new SLAlertDialog(this);
            dialog.setMessage(getStringResource(
                    R.string.txt_location_settings,
                    "Please activate your location settings to improve search results and view local prices."));

            dialog.setPositiveButton(getStringResource(R.string.cmd_ok, "OK"), new SLActionCallback() {

                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The orientation is cached before the settings screen opens, so onResume
                        // can restart if the user comes back rotated; a failure to open settings
                        // is ignored.
                        startActivityWithOrientationCache(intent);
                    } catch (Exception e) {
                        // pass
                    }
                }

            });

            // remember that the location notification was already shown
            mPreferences.edit()
                    .putString(CACHE_KEY_LOC, "").commit();
        } else if (id == DIALOG_RATE_QUERY) {
            dialog = new SLAlertDialog(this);
            dialog.setTitle(getStringResource(R.string.screen_rating_title, "Rate MeltaRa"));
            dialog.setMessage(getStringResource(R.string.screen_rating_msg, "If you enjoy using MeltaRa, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!"));

            dialog.setNegativeButton(getStringResource(R.string.cmd_rating_later, "Later"), new SLActionCallback() {

                @Override
                public void onClick(View v) {
                    mFlurryManager.logEvent("apprate_skipped");
                }
            });

            dialog.setPositiveButton(getStringResource(R.string.cmd_rating_now, "Rate MeltaRa"), new SLActionCallback() {

                @Override
                public void onClick(View v) {
                    mFlurryManager.logEvent("apprate_completed");
                    try {
                        // Setting the scan count to the launched flag stops further counting, so
                        // this user is not asked again.
                        mPreferenceManager.setAppScanCount(RATE_LAUNCHED_FLAG);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                        startActivityWithOrientationCache(intent);
                    } catch (Exception e) {
                    }

                }
            });
        }

        return dialog;

    }

    /**
     * Sends a bundle-only message whose what is 0; MainHandler checks the bundle keys before it
     * switches on what.
     */
    private void messageHelper(String name, String value) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(name, value);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Called after each successful scan in standalone mode: the first scan turns off the hint
     * toast, and later scans raise the count that the rating prompt checks, unless the count
     * already holds the rated flag.
     */
    private void increaseScanCountPreferences() {
        if (mLaunchType == LAUNCH_TYPE_STANDALONE_APP) {
            if (!mPreferenceManager.isScanOnce()) {
                mPreferenceManager.setScanOnce(true);
                scannerView.setShowToast(false);
            }
            if (mShowRating) {
                int appScanCount = mPreferenceManager.getAppScanCount(0);
                if(appScanCount == RATE_LAUNCHED_FLAG) {
                    return;
                }
                mPreferenceManager.setAppScanCount(appScanCount + 1);
            }
        }
    }

    /**
     * Decides whether the rating prompt is due based on scans. With at least 3 scans, the rate
     * counter is read and then advanced by one. With interval 2 the prompt is due when the counter
     * is 0, 3, 6 and so on. If a survey was just launched, the decrement and then the increment
     * leave the counter unchanged, so the check repeats next time. The survey flag is always
     * cleared.
     */
    private boolean checkIfMoreThanXScans(int interval){
        mShowRating = LanguageManager.isStringSetTrue(this, R.string.conf_rate_enabled);
        boolean showRatingDialog = false;
        if (mLaunchType == LAUNCH_TYPE_STANDALONE_APP && mShowRating) {
            int appScanCount = mPreferenceManager.getAppScanCount(0);

            if (appScanCount >= LAUNCH_RATE_SCAN_NUM) {
                int appRateCount = mPreferenceManager.getAppRateCount(0);

                if (appRateCount % (interval + 1) == 0) {
                    if (mPreferenceManager.getSurveyJustLaunched()) {
                        appRateCount--;
                    } else {
                        showRatingDialog = true;
                    }
                }
                mPreferenceManager.setAppRateCount(appRateCount + 1);
            }
            mPreferenceManager.setSurveyJustLaunched(false);
        }
        return showRatingDialog;
    }

    /**
     * Overwrites the stored install date with a date given as MM/dd/yyyy; an input in any other
     * format makes parse throw.
     */
    public void setup_install_date(String installDate)
    {
        SharedPreferences prefs = getSharedPreferences(
                preferencesName, 0);

        SharedPreferences.Editor editor = prefs.edit();



        DateTimeFormatter formatter =
                DateTimeFormat.forPattern("MM/dd/yyyy");

        DateTime currentDate = DateTime.parse(installDate, formatter);
        editor.putString(APP_INSTALL_DATE, currentDate.toString(formatter));
        editor.apply();

    }

    /**
     * Writes the day count directly, replacing any value that updateDayCount or checkEveryXDays
     * stored.
     */
    public void setup_app_count(int day_count){

        SharedPreferences prefs = getSharedPreferences(
                preferencesName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(DAY_COUNT, day_count);
        editor.apply();

    }

    /**
     * Only the first run, found by the missing "OnlyOnce" flag, stores today as both the install
     * date and the last-modified date and resets the day count to 0. Later runs leave the
     * preferences unchanged.
     */
    public void saveInstallDate() throws ParseException {


        SharedPreferences prefs = getSharedPreferences(preferencesName, 0);
        boolean firstRun = prefs.getBoolean("OnlyOnce", false);

        if (!firstRun)
        {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("OnlyOnce", true);

            DateTime currentDate = new DateTime() ;
            currentDate = currentDate.now();
            DateTimeFormatter formatter =
                    DateTimeFormat.forPattern("MM/dd/yyyy");
            editor.putString(APP_INSTALL_DATE, currentDate.toString(formatter));
            editor.putString(LAST_MODIFIED_DATE, currentDate.toString(formatter));
            editor.putInt(DAY_COUNT,0);
            editor.apply();

        }

    }

    /**
     * Counts whole days from the stored install date to today. When the count reaches the
     * threshold, updateDayCount also runs, which resets the modified date. For example, with an
     * install 6 days ago and a threshold of 5, it returns true and updates the day count.
     */
    public boolean checkIfMoreThanXDays(int numberOfDays) throws ParseException {

        SharedPreferences prefs = getSharedPreferences(
                preferencesName, 0);

        DateTimeFormatter formatter =
                DateTimeFormat.forPattern("MM/dd/yyyy");
        String installDate= prefs.getString(APP_INSTALL_DATE, "01/03/2016");

        DateTime nowDate = new DateTime() ;
        nowDate = nowDate.now();

        formatter =
                DateTimeFormat.forPattern("MM/dd/yyyy");
        // Formats and parses today's date again to drop the time of day, so the day count matches
        // midnight to midnight just like the stored install date.
        nowDate = formatter.parseDateTime(nowDate.toString(formatter));

        formatter =
                DateTimeFormat.forPattern("MM/dd/yyyy");
        DateTime intialDate = new DateTime();
        intialDate = DateTime.parse(installDate, formatter);

        Days d = Days.daysBetween(intialDate, nowDate);
        int days = d.getDays();

        if (days >= numberOfDays) {
            updateDayCount();
        }


        return days >= numberOfDays;

    }

    /**
     * Stores the days since the last-modified date as the day count and moves the modified date to
     * today. A modified date 15 days ago stores 15, and the next call on the same day stores 0.
     */
    public void updateDayCount() throws ParseException {

        SharedPreferences prefs = getSharedPreferences(
                preferencesName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        int count;

        DateTimeFormatter formatter =
                DateTimeFormat.forPattern("MM/dd/yyyy");
        String modifiedDate= prefs.getString(LAST_MODIFIED_DATE, "01/03/2016");
        DateTime intialDate = new DateTime();
        intialDate = formatter.parseDateTime(modifiedDate);

        // Days since the last recorded date
        DateTime nowDate = new DateTime() ;
        nowDate = nowDate.now();
        formatter =
                DateTimeFormat.forPattern("MM/dd/yyyy");
        String modifiedDatetwo = nowDate.toString(formatter);
        // Unlike the install-date check, this compares against the current time with its time of
        // day kept.
        count= Days.daysBetween(intialDate, nowDate).getDays();

        editor.putString(LAST_MODIFIED_DATE, modifiedDatetwo);
        editor.putInt(DAY_COUNT, count);
        editor.apply();

    }

    /**
     * Returns true once the day count reaches the threshold and then stores -1, so a second call
     * gives false until updateDayCount writes a new count.
     */
    public boolean checkEveryXDays(int days_since_install){

        SharedPreferences prefs = getSharedPreferences(
                preferencesName, 0);

        int days = prefs.getInt(DAY_COUNT, 0); // pull from shared prefs

        if (days >= days_since_install){

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(DAY_COUNT, -1);
            editor.apply();

            return true;
        }

        return false;
    }

    /**
     * Short-circuit order matters: the scan check, which changes the rate counter, runs only when
     * both day checks pass. The prompt is posted through the handler, so it appears after onCreate
     * finishes.
     */
    private void showRatingDialogIfApplicable() throws ParseException {
        if (checkIfMoreThanXDays(5) && checkEveryXDays(14) && checkIfMoreThanXScans(2))
            mHandler.sendEmptyMessage(MSG_RATE_DIALOG_SHOW);
    }

    /**
     * Only the gallery request is handled: on success the picked URI is decoded, and on any other
     * result code the cancelled attempt is logged.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case MEDIA_IMAGE_REQUEST_CODE:
                    decodeFromGallery(data.getData());
                    break;
            }
        } else {
            switch(requestCode) {
                case MEDIA_IMAGE_REQUEST_CODE:
                    mFlurryManager.logEvent("abort_gallery_decode");
                    break;
            }
        }
    }

    /* ============= Menu Methods ================== */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Items this screen does not handle go to the base class, and false is returned for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.search) {
            showDialog(DIALOG_SEARCH);
        } else if (id == R.id.gallery) {
            mFlurryManager.logEvent("start_gallery_decode");
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, MEDIA_IMAGE_REQUEST_CODE);
        } else {
            super.onOptionsItemSelected(item);
            handled = false;
        }

        return handled;
    }



    /**
     * Every external activity that the scanner launches from dialogs goes through here, so
     * onResume can detect a rotation while the user was away.
     */
    private void startActivityWithOrientationCache(Intent i) {
        mExitOrientation = getResources().getConfiguration().orientation;
        startActivity(i);
    }

    /**
     * Returns the URL to the calling app under the "URL" key with RESULT_OK. SDK history mode, a
     * null URL or an empty URL all return RESULT_CANCELED.
     */
    private void finishAsSDK(String url) {
        Intent intent = new Intent();
        if (mSDKHistory)
            setResult(RESULT_CANCELED, intent);
        else if (url != null && url.length() > 0) {
            intent.putExtra(KEY_EnterpriseUrl, url);
            setResult(RESULT_OK, intent);
        } else
            setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onCameraFailure() {
        mHandler.sendEmptyMessage(MSG_CAMERA_OPEN_FAILED);
    }

    /**
     * A result counts as successful only when its status code is 0 and it has action data. Either
     * way the scan is saved, as history or as pending with the same resolver URL, and a failure
     * shows a server error if the device is online and a network error if it is not.
     */
    @Override
    public void onDecodeResultReturn(DecodeResult result) {
        if (result != null) {
            // Save result value to history
            String barcodeValue = result.getBarcodeValue();
            String barcodeType = result.getBarcodeType();
            String urlHistory = mCoreSDKMgr.getBarcodeResolverUrl(barcodeValue, barcodeType, null, "pending");

            if (result.getStatusCode() == 0
                    && result.getActionData() != null) {
                if (MANUAL_ENTRY_TYPE.equals(result.getBarcodeType()))
                    mFlurryManager.logBarcodeScanEvent("textentry", result.getBarcodeType());
                else
                    mFlurryManager.logBarcodeScanEvent("scan", result.getBarcodeType());

                mDBManager.insertScanRecord(ScanListDBManager.TYPE_HISTORY, result.getBarcodeValue(), urlHistory);

                // The orientation is recorded before actions run, because they may open another
                // activity.
                mExitOrientation = getResources().getConfiguration().orientation;
                mActionExecutor.doActions(result);

                increaseScanCountPreferences();
            } else {
                mDBManager.insertScanRecord(ScanListDBManager.TYPE_PENDING, barcodeValue, urlHistory);
                // URL cannot be retrieved properly; need to show error message.
                HashMap<String, String> eventData = new HashMap<String, String>();
                eventData.put("screen_name", "scan");
                if (mNetworkClient.isDeviceConnected(this)) {
                    mNetworkClient.showSLServerErrorDialog();
                    eventData.put("type", "server");
                } else {
                    mNetworkClient.showContentRetrievalFailureDialog();
                    eventData.put("type", "network");
                }
                mFlurryManager.logEvent("connection_error", eventData);
            }
        }

    }

    /**
     * Runs on the UI thread. A bundle with a barcode is a manual entry, a bundle with b2b data
     * finishes an SDK launch, and every other message is dispatched by its what code.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (!mPausing) {
                String decodedBarcode = msg.getData().getString(MSG_BARCODE_KEY);

                // use string content of search dialog
                if (decodedBarcode != null) {
                    scannerView.handleManualBarcodeInput(decodedBarcode);
                } else if (mLaunchType == LAUNCH_TYPE_CALLABLE_SDK && msg.getData().containsKey(MSG_BARCODE_B2B)) {
                    String b2bUrl = msg.getData().getString(MSG_BARCODE_B2B);
                    finishAsSDK(b2bUrl);
                } else {
                    switch (msg.what) {
                        case MSG_CAMERA_OPEN_FAILED:
                            Toast.makeText(ScannerActivity.this, getStringResource(R.string.msg_camera_error, "Camera is used by another application. Please close the application first."), Toast.LENGTH_LONG).show();
                            // With no camera the screen cannot work, so the activity finishes
                            // after the toast.
                            finish();
                            break;
                        case MSG_SDK_HISTORY_FINISH:
                            if (mLaunchType == LAUNCH_TYPE_CALLABLE_SDK && mSDKHistory)
                                finishAsSDK(null);
                            break;
                        case MSG_RATE_DIALOG_SHOW:
                            // Decoding is paused while the rating dialog is up; dismissing it or
                            // regaining focus resumes it.
                            if (mLaunchType == LAUNCH_TYPE_STANDALONE_APP) {
                                scannerView.pauseDecoding();
                                mFlurryManager.logPageView("app_rating");
                                showDialog(DIALOG_RATE_QUERY);
                            }
                            break;
                        case NO_UPDATE:
                            // Handle response
                            Log.d("NativeLogin", "Message handler calling onDoNotUpdate msg =" + msg);
                            onDoNotUpdate();
                            break;
                        case UPDATE_NEEDED:
                            // Handle response
                            Log.d("NativeLogin", "Message handler calling onUpdateRequired msg =" + msg);
                            onUpdateRequired();
                            break;
                        case ERROR:
                            Log.d("NativeLogin", "Login handler error during GET call" + msg);
                            networkError();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // handle app update message
    //network connection error
    public void networkError(){
        if (!isFinishing()){
            errorUpdate = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog)
                    .setTitle(getResources().getString(R.string.msg_network_error))
                    .setMessage(getResources().getString(R.string.msg_network_error_resp))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }

                    })
                    .setIcon(R.drawable.ic_swap_vert_black_24dp)
                    .create();


            errorUpdate.show();


        }
    }

    /**
     * Picks the dialog from the upgrade message the update callback stored: "suggestion" offers an
     * update button and a dismiss button, while "modified" offers only the update button and
     * cannot be closed by a touch outside. Other values show nothing.
     */
    public void onUpdateRequired() {
        Log.d("onUpdateRequired", "test in");

        if (!isFinishing()){
            Log.d("onUpdateRequired","test finish");
            Log.d("upgrade message", upgradeMessage);

            if(upgradeMessage.equals("suggestion"))
            {
                System.out.println("go into suggestion dialog");
                showUpdate = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog)
                        .setTitle(getResources().getString(R.string.cmd_update_meltara))
                        .setMessage(upgradeInfo)
                        .setPositiveButton(option1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL));
                                startActivity(in);
                            }
                        })
                        .setNegativeButton(option2, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining clears the need-update flag, so onResume does not
                                // check again.
                                mPreferenceManager.setNeedUpdateCheck(false);
                                showUpdate.dismiss();
                            }
                        })
                        .setIcon(R.drawable.ic_swap_vert_black_24dp)
                        .create();
                showUpdate.setCanceledOnTouchOutside(false);
                showUpdate.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                showUpdate.show();

            }
            if(upgradeMessage.equals("modified"))
            {
                System.out.println("go into modified dialog");
                showUpdate = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog)
                        .setTitle(getResources().getString(R.string.cmd_update_meltara))
                        .setMessage(upgradeInfo)
                        .setPositiveButton(option1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL));
                                startActivity(in);
                            }
                        })
                        .setIcon(R.drawable.ic_swap_vert_black_24dp)
                        .create();
                showUpdate.setCanceledOnTouchOutside(false);
                showUpdate.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                showUpdate.show();

            }

            Log.d("onUpdateRequired","test should show");


        }
    }
    public void onDoNotUpdate() {
        // Handle response
        Log.d("AppUpdate", "App update is not required.");
    }

    /**
     * Builds the update-check query from the app id, a fixed version number and the device
     * language, and also stores it in updateNeededUrl for doAppUpdateCheck.
     */
    public String getUpdateUrl() {
        String language = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        Log.d("System language:",language);
        String userApplicationId = AppIdHelper.getAppID() + "";
        Log.d("userApplicationId",userApplicationId);

        Log.d("versionNum", "812");
        String url = "https://update-api.example/dev_apps/checkupdatesfrommysql?userApplicationId="+userApplicationId+"&versionNumber=812&userLanguage="+language;
        updateNeededUrl = url;
        return updateNeededUrl;
    }

    /**
     * Runnable that onResume starts on a new thread; it only enqueues the request, and the reply
     * comes on a network callback thread.
     */
    public class CheckVersion implements Runnable {
        @Override
        public void run() {
            doAppUpdateCheck();
        }
    }


    /**
     * Reads updateNeededUrl, so getUpdateUrl must run first, which onResume does. A failed request
     * is only logged.
     */
    public void doAppUpdateCheck() {
        Log.d("AppUpdateCheck", "go in AppUpdateCheck");

        OkHttpClient _client = new OkHttpClient();
        Request _request = new Request.Builder()
                .url(updateNeededUrl).build();

        _client.newCall(_request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Only a 426 response body is parsed; the fields are assigned before the
                    // message is sent, so onUpdateRequired reads the values from this response.
                    if (response.code() == HTTP_UPDATE_CODE) {
                        //This line will trigger the proper message handling
                        android.os.Message msg = new Message();
                        msg.what = UPDATE_NEEDED;
                        Gson gson = new Gson();
                        String body = response.body().string();
                        UpdateMessage updateMessage = !(gson instanceof Gson) ? gson.fromJson(body, UpdateMessage.class) : GsonInstrumentation.fromJson(gson, body, UpdateMessage.class);
                        Log.d("updateMessage: Message", updateMessage.getMessage());
                        Log.d("updateMessage: tarApp", updateMessage.getTargetApp());
                        Log.d("updateMessage: url", updateMessage.getUpgradeURL());
                        Log.d("updateMessage: upMe", updateMessage.getUpgradeMessage());


                        // message handler saved here
                        upgradeMessage = updateMessage.getUpgradeMessage();
                        targetAppForUpgrade = updateMessage.getTargetApp();
                        upgradeURL = updateMessage.getUpgradeURL();
                        option1 = updateMessage.getOption1();
                        option2 = updateMessage.getOption2();
                        upgradeInfo =  updateMessage.getUpgradeInfo();

                        mHandler.sendMessage(msg);
                    }
                    else {
                        // Any other status means no update; the response is closed because its
                        // body is never read.
                        android.os.Message msg = new Message();
                        msg.what = NO_UPDATE;
                        response.close();
                        mHandler.sendMessage(msg);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
