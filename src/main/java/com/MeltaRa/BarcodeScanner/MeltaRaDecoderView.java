/*
 * Stacks a full-screen camera preview under a hidden black standby panel and turns decoded
 * barcodes into resolver requests whose parsed responses reach the host's listener. The camera
 * manager reports each preview frame to onDecode. A hit pauses decoding, optionally asks the user
 * to confirm, then builds a resolver URL and sends it through NetworkClient. MyNetworkHandler then
 * turns the reply or failure into a DecodeResult for DecoderViewListener. Frames with no barcode
 * drive the help-toast and standby timers. resume and pause must bracket the host's lifecycle,
 * because resume creates the beep player and location tracking and pause releases them.
 */
package com.MeltaRa.BarcodeScanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.network.NetworkClient;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeltaRaDecoderView
        extends RelativeLayout
        implements View.OnTouchListener, PreviewDecodeManager.OnDecodeListener {
    /**
     * UI actions triggered from onDecode and the dialog are posted as these message codes to
     * mHandler, so they run later in DecoderHandler.handleMessage instead of inline.
     */
    private static final int MSG_SHOW_HELP_TOAST = 201;
    private static final int MSG_SHOW_BARCODE_PROMT = 202;
    private static final int MSG_DISMISS_BARCODE_PROMPT = 203;
    private static final int MSG_ENTER_STANDBY = 204;
    private static Logger LOGGER = LoggerFactory.getLogger(MeltaRaDecoderView.class);
    private DecoderViewListener mListener;
    private Activity mHostActivity;
    private SLCameraManager mCameraManager;
    private VideoPreview mCameraPreview;
    private LanguageManager mLanguageManager;
    private TextView mStandbyText;
    private FrameLayout mStandbyFrame;
    private PreviewDecodeManager mPreviewDecodeHandler;
    private NetworkClient mNetworkClient;
    //indicate whether this decoder view is used for SDK, if true, then SDK mode is on
    private boolean mIsSDKMode = false;
    /**
     * Set only by enableLocationGrabbing and read in resume, so it takes effect at the next
     * resume.
     */
    private boolean mLocationGrabbingEnabled = false;
    private boolean mAudioOn = true;

    /**
     * Set only by the SDK constructor and appended to the resolver URL as the eappid parameter.
     */
    private String mEnterpriseId;

    //AlertDialog that prompt the decoded barcode
    private AlertDialog mBarcodePromptDialog;
    /**
     * Created in resume outside SDK mode and released and nulled in pause; null means scans make
     * no sound.
     */
    private MediaPlayer mScanSound;
    private SLLocationManager mSLLocationManager;
    /**
     * Last handled value, after the tagr.com rewrite or manual entry; the prompt dialog and both
     * network callbacks read it to fill results.
     */
    private String mCurrentBarcode;
    private String mCurrentBarcodeType;
    private DecodeResponseParser mDecodeResultParser;
    private Resources mResource;
    private DecoderHandler mHandler;
    /**
     * Starts at 0, so with toasts enabled the first empty frame already exceeds mHelpTimeLimit and
     * shows help.
     */
    private long mHelpDisplayedTime;
    /**
     * Start of the current idle interval; reset by startPreview and by every successful decode.
     */
    private long mStandbyTime;
    private boolean mShowToast;
    /**
     * Limits in milliseconds. For example, an empty frame arriving 60001 ms after the last reset
     * posts MSG_ENTER_STANDBY. A limit of -1 disables standby, because onDecode only checks
     * positive limits.
     */
    private int mHelpTimeLimit = 30000;
    private int mStandByTimeLimit = 60000;

    /**
     * Whether the barcode being handled comes from the image gallery.
     * Set by handleBarcodeFromGallery and cleared once the deferred barcode has been handled on resume.
     */
    private boolean mIsFromImageGallery;
    private OnLocationFailureListener mLocationFailureListener;

    /**
     * Non-SDK mode: mIsSDKMode stays false, audio stays on, localized strings are used and there
     * is no enterprise id.
     */
    protected MeltaRaDecoderView(Activity hostActivity, DecoderViewListener listener) {
        super(hostActivity);
        init(hostActivity, listener);
    }

    /**
     * SDK mode; the flags must be set before init, because init passes mIsSDKMode to the camera
     * manager, network client and parser.
     */
    public MeltaRaDecoderView(Activity hostActivity, String enterpriseId, DecoderViewListener listener)
            throws NullPointerException {
        super(hostActivity);
        if (enterpriseId == null) {
            throw new NullPointerException();
        }
        mEnterpriseId = enterpriseId;
        mIsSDKMode = true;

        //Disable audio by default for SDK mode
        mAudioOn = false;
        init(hostActivity, listener);
        // init created the preview with its overlay on; SDK mode turns it off afterwards and
        // disables standby.
        mCameraPreview.setShowOverlay(false);
        mStandByTimeLimit = -1;
    }

    /*---------------------------------------------------------------------------
    Accessors.
     ---------------------------------------------------------------------------*/
    public SLCameraManager getSLCameraMananger() {
        return mCameraManager;
    }

    public PreviewDecodeManager getPreviewDecodeHandler() {
        return mPreviewDecodeHandler;
    }

    /**
     * Precondition: listener is non-null. The preview is inserted at index 0 so the standby frame
     * added later draws above it, and the camera is opened on a separate thread.
     */
    private void init(Activity hostActivity, DecoderViewListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }

        mHostActivity = hostActivity;
        mListener = listener;
        mLanguageManager = new LanguageManager(hostActivity);

        //------- Basic Layout  -------------------------------------------
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        //Set up camera
        mCameraPreview = new VideoPreview(hostActivity, true);
        // -1 is the same value as FILL_PARENT, so the preview fills the view.
        setLayoutHeightWidth(mCameraPreview, -1);
        this.addView(mCameraPreview, 0);
        mCameraManager = new SLCameraManager(hostActivity, mCameraPreview, mIsSDKMode, this);
        mCameraManager.setOnCameraFailureListener(mListener);
        mPreviewDecodeHandler = mCameraManager.getPreviewDecodeHandler();
        mCameraManager.openCameraInNewTread();

        //------ The standby frame --------------------------------------
        mStandbyFrame = new FrameLayout(hostActivity);
        setLayoutHeightWidth(mStandbyFrame, ViewGroup.LayoutParams.FILL_PARENT);
        mStandbyFrame.setBackgroundColor(Color.BLACK);
        mStandbyFrame.setVisibility(View.GONE);

        mStandbyText = new TextView(hostActivity);
        setLayoutHeightWidth(mStandbyText, ViewGroup.LayoutParams.FILL_PARENT);
        mStandbyText.setGravity(Gravity.CENTER);
        mStandbyText.setLines(2);
        mStandbyText.setTextSize(20);
        mStandbyText.setBackgroundColor(Color.TRANSPARENT);
        mStandbyText.setTextColor(Color.WHITE);
        mStandbyFrame.addView(mStandbyText);
        this.addView(mStandbyFrame);
        // Touches on the visible standby panel reach onTouch, which restarts the preview.
        mStandbyFrame.setOnTouchListener(this);

        mNetworkClient = new NetworkClient(hostActivity, mIsSDKMode, new MyNetworkHandler());
        mResource = hostActivity.getResources();
        mHandler = new DecoderHandler();
        mDecodeResultParser = DecodeResponseParser.getInstance(mIsSDKMode);
    }

    protected void setAudioOn(boolean isOn) {
        mAudioOn = isOn;
    }

    /**
     * Order: preview and network first, then the beep, then any gallery barcode stored while
     * paused, then location.
     */
    public void resume() {
        LOGGER.debug("Decode View Resumed");
        startPreview();
        mNetworkClient.resume();

        //Set up beep sound
        if (!mIsSDKMode) {
            // Any failure while loading or preparing the beep releases the partly built player and
            // leaves mScanSound null, so onDecode simply skips the sound.
            try {
                mScanSound = new MediaPlayer();
                AssetFileDescriptor file = mResource.openRawResourceFd(R.raw.beep);
                try {
                    mScanSound.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                } finally {
                    // The data source has already been set from the descriptor, so the file is
                    // closed whether or not that succeeded.
                    file.close();
                }
                mScanSound.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mScanSound.prepare();
            } catch (Exception e) {
                if (mScanSound != null) {
                    mScanSound.release();
                }
                mScanSound = null;
            }
        } else {
            mScanSound = null;
        }
        //Handling Image Gallery barcode
        if (mDeferredBarcodeObject != null) {
            // Runs the same path as a camera hit. mIsFromImageGallery is still true here, so a
            // handleBarcode call made inside this call adds source=image to the URL.
            onDecode(mDeferredBarcodeObject);
            mDeferredBarcodeObject = null;
            mIsFromImageGallery = false;
        }

        //Start Location
        if (mLocationGrabbingEnabled) {
            mSLLocationManager = SLLocationManager.getInstance(mHostActivity);
            //Failed in initiating location
            if (mSLLocationManager.start() == SLLocationManager.LOCATION_DISABLE
                    && mLocationFailureListener != null) {
                mLocationFailureListener.onLocationFailure();
            }
        } else {
            mSLLocationManager = null;
        }
    }

    /**
     * Releases what resume created, so resume builds a fresh beep player and location manager each
     * time.
     */
    public void pause() {
        LOGGER.debug("Decode View Paused");

        mCameraManager.stopCameraPreview();
        mNetworkClient.pause();
        if (mScanSound != null) {
            mScanSound.release();
            mScanSound = null;
        }

        if (mSLLocationManager != null) {
            mSLLocationManager.stop();
            mSLLocationManager = null;
        }
    }

    /**
     * call this method to resume decoding
     */
    public void resumeDecoding() {
        mPreviewDecodeHandler.resume();
    }

    /**
     * call this method pause decoding
     */
    public void pauseDecoding() {
        mPreviewDecodeHandler.pause();
    }

    /*---------------------------------------------------------------------------
    Camera and Standby.
     ---------------------------------------------------------------------------*/
    private void startPreview() {
        // Entering or leaving standby goes through here, which restarts the idle timer, hides the
        // panel and, if toasts are on, posts the help toast 2000 ms later.
        mCameraManager.startCameraPreview();
        mStandbyTime = System.currentTimeMillis();
        mStandbyFrame.setVisibility(View.GONE);
        if (mShowToast) {
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_HELP_TOAST, 2000);
        }
    }

    /**
     * mSLLocationManager is stopped but kept, unlike in pause, so restoreFromStandby can start it
     * again.
     */
    public void enterStandby() {
        mStandbyFrame.setVisibility(View.VISIBLE);
        mStandbyText.setText(getStringResource(R.string.msg_camera_standby, "Camera On Stand-by") + "\n"
                + getStringResource(R.string.msg_camera_tap_continue, "Press any key to continue"));
        mCameraManager.stopCameraPreview();
        if (mSLLocationManager != null) {
            mSLLocationManager.stop();
        }
    }

    /**
     * Restore from standby. This function restarts the camera preview if the view
     * is on standby.
     *
     * @return whether the view was on standby
     */
    public boolean restoreFromStandby() {
        // The standby panel's visibility is the only standby flag: GONE means the preview is
        // running.
        if (mStandbyFrame.getVisibility() == View.GONE) {
            return false;
        } else {
            startPreview();
            if (mSLLocationManager != null) {
                mSLLocationManager.start();
            }
            return true;
        }
    }

    /*---------------------------------------------------------------------------
     Custom Setting.
      ---------------------------------------------------------------------------*/
    public void setShowDefaultOverlay(boolean isShowDefault) {
        mCameraPreview.setShowOverlay(isShowDefault);
    }

    public void setSupportedBarcodeTypes(int barcodeTypes) {
        mPreviewDecodeHandler.setSupportedBarcodeTypes(barcodeTypes);
    }

    public void setShowToast(boolean isShowToast) {
        mShowToast = isShowToast;
    }

    /**
     * @return Whether the camera orientation of this {@code DecoderView} can be configured
     */
    public boolean canConfigureCameraOrientation() {
        return mCameraManager.canConfigureCameraOrientation();
    }

    /*---------------------------------------------------------------------------
     * Location
     --------------------------------------------------------------------------*/
    protected void enableLocationGrabbing(OnLocationFailureListener listener) {
        // Must be called before resume, which is where the flag is read and location is started.
        mLocationGrabbingEnabled = true;
        mLocationFailureListener = listener;
    }

    public interface OnLocationFailureListener {
        public void onLocationFailure();
    }

    /*---------------------------------------------------------------------------
     Layout helpers.
      ---------------------------------------------------------------------------*/
    private void setLayoutHeightWidth(View view, int size) {
        view.setLayoutParams(new LayoutParams(size, size));
    }

    /*---------------------------------------------------------------------------
     * Barcode Handling/Networking/etc.
     ---------------------------------------------------------------------------*/
    private void displayBarcodePrompt() {
        // Continue sends mCurrentBarcode through handleBarcode; Cancel only dismisses. In both
        // cases decoding stays paused from onDecode until resumeDecoding is called.
        mBarcodePromptDialog = new AlertDialog.Builder(mHostActivity)
                .setTitle(getStringResource(R.string.title_barcode_prompt, "Barcode Decoded"))
                .setMessage(mCurrentBarcode)
                .setNegativeButton(getStringResource(R.string.cmd_cancel, "Cancel"), null)
                .setPositiveButton(getStringResource(R.string.cmd_continue, "Continue"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handleBarcode(mCurrentBarcode, true);
                            }
                        })
                .create();

        mBarcodePromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal goes through the handler, so removeBarcoePrompt clears the reference
                // on a later message.
                mHandler.sendEmptyMessage(MSG_DISMISS_BARCODE_PROMPT);
            }
        });
        mBarcodePromptDialog.show();
    }

    private void removeBarcoePrompt() {
        if (mBarcodePromptDialog != null) {
            mBarcodePromptDialog.dismiss();
            mBarcodePromptDialog = null;
        }
    }

    private void showHelpToast() {
        Toast toast = Toast.makeText(mHostActivity,
                getStringResource(R.string.msg_scanner_help, "Center code within viewfinder to scan"),
                Toast.LENGTH_SHORT);
        // Offsets the centered toast downward by a quarter of the display height.
        toast.setGravity(Gravity.CENTER,
                0,
                ((WindowManager) mHostActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                        .getHeight() / 4);
        toast.show();
    }

    private String getStringResource(int id, String defaultValue) {
        // SDK mode always uses the built-in English default and skips LanguageManager.
        return mIsSDKMode ? defaultValue : mLanguageManager.getString(id, defaultValue);
    }

    /**
     * Barcode picked from the image gallery, handled on the next resume.
     */
    private BarcodeObject mDeferredBarcodeObject;

    /**
     * Only stored here; onDecode runs with it on the next resume, after the camera and sound are
     * set up.
     */
    public void handleBarcodeFromGallery(BarcodeObject barcodeObject) {
        mIsFromImageGallery = true;
        mDeferredBarcodeObject = barcodeObject;
    }

    public interface DecoderViewListener extends SLCameraManager.OnCameraFailureListener {
        public void onDecodeResultReturn(DecodeResult result);
    }
    /*---------------------------------------------------------------------------
    * Scan statistics
     ---------------------------------------------------------------------------*/
    public long mTimeToScan;
    /**
     * Static, so the count is shared by all instances; it only feeds the debug log.
     */
    static int timesCalled = 0;

    /**
     * This method will be called for each decoded preview frame.
     *
     * @param barcodeObject result may be null meaning no barcode is decoded from the previewed frame.
     */
    @Override
    public void onDecode(BarcodeObject barcodeObject) {
        long timeNow;
        // Non-null means a barcode was found; null frames only advance the help and standby
        // timers.
        if (barcodeObject != null) {
            timeNow = System.currentTimeMillis();
            // Mark scan time
            mTimeToScan = timeNow - mStandbyTime;
            timesCalled++;
            Log.d("SL_TRACK", timesCalled + " Standby Time: " + mTimeToScan);
            // Both timers restart from this decode, so help and standby count idle time since the
            // last scan.
            mStandbyTime = mHelpDisplayedTime = System.currentTimeMillis();
            //Play beep sound
            if (mAudioOn && mScanSound != null) {
                try {
                    // Rewinding lets the same prepared player replay the beep on every scan.
                    mScanSound.seekTo(0);
                    mScanSound.start();
                } catch (Exception e) {
                    LOGGER.warn("exception while trying to play scan sound", e);
                }
            }

            //Get barcodeValue and barcodeType
            mCurrentBarcode = barcodeObject.barcodeValue;

            //--- For tagr.com codes ----------------
            if (mCurrentBarcode.contains("tagr.com")) {
                // Replace tagr.com with tagprodrs.cloudapp.net
                mCurrentBarcode = mCurrentBarcode.replace("tagr.com", "tagprodrs.cloudapp.net");
                LOGGER.info("MS  QR Code : " + mCurrentBarcode);
            }
            //---------------------------------------------

            mCurrentBarcodeType = barcodeObject.barcodeTypeStr;

            //Paused decoding when it starts handling decoded barcode
            mPreviewDecodeHandler.pause();

            //Handling the barcode.
            boolean promptBarcode = !mIsSDKMode
                    && LanguageManager.isStringSetTrue(mHostActivity, R.string.conf_prompt_barcode);
            // The confirmation dialog is used only outside SDK mode when the conf_prompt_barcode
            // setting is true; otherwise the request is sent at once.
            if (promptBarcode) {
                mHandler.sendEmptyMessage(MSG_SHOW_BARCODE_PROMT);
            } else {
                handleBarcode(mCurrentBarcode, true);
            }
        } else {
            long currentTime = System.currentTimeMillis();

            //Show toast if the help time limit is elapsed
            if (mShowToast && (currentTime - mHelpDisplayedTime) > mHelpTimeLimit) {
                // Showing the toast resets mHelpDisplayedTime in the handler, so at most one toast
                // is posted per 30000 ms of empty frames once it has been handled.
                mHandler.sendEmptyMessage(MSG_SHOW_HELP_TOAST);
            }

            //Enter standby mode if the standby time limit is elapsed
            if (mStandByTimeLimit > 0 &&
                    currentTime - mStandbyTime > mStandByTimeLimit) {
                // Each empty frame past the limit posts another message until standby stops the
                // preview.
                mHandler.sendEmptyMessage(MSG_ENTER_STANDBY);
            }
        }
    }

    /**
     * barcodeDecoded is passed on as scanFromCamera: true for camera and gallery values, false for
     * manual entry. The return is false only when getResolverUrl yields null.
     */
    private boolean handleBarcode(String barcodeValue, boolean barcodeDecoded) {
        String url;
        boolean handled;
        url = getResolverUrl(barcodeValue, barcodeDecoded);

        if (url != null) {
            mNetworkClient.sendRequest(url);
            handled = true;
        } else {
            handled = false;
            LOGGER.error("ERROR GETTING RESOLVER URL WHILE HANDLING BARCODE, URL IS NULL");
        }
        return handled;
    }

    private boolean handleBarcodeNative(String barcodeValue, boolean scanFromCamera) {
        return true;
    }

    /**
     * Handle barcode entered manually by pausing decoding and package the entered string as a
     * barcode.
     *
     * @param inputValue
     */
    public boolean handleManualBarcodeInput(String inputValue) {
        //Pause decoding
        mPreviewDecodeHandler.pause();
        // Passing false makes getResolverUrl record the value as type "text", which adds
        // source=textentry unless the gallery flag is set.
        return handleBarcode(inputValue, false);
    }

    private String getResolverUrl(String barcodeValue, boolean scanFromCamera) {
        SDKManager mSDKManager;
        String resolverUrl;
        if (!scanFromCamera) {
            // Manual input overwrites the current barcode and type, so network callbacks report
            // the typed text.
            mCurrentBarcode = barcodeValue;
            mCurrentBarcodeType = "text";
        }

        mSDKManager = SDKManager.getInstance(mHostActivity);
        // The location manager is null when location grabbing is off or after pause.
        resolverUrl = mSDKManager.getBarcodeResolverUrl(
                barcodeValue, mCurrentBarcodeType, mSLLocationManager, null);

        // Parameters are appended in this order: eappid, then source. For example, an SDK gallery
        // scan ends with "&eappid=<id>&source=image".
        if (mIsSDKMode && mEnterpriseId != null) {
            resolverUrl = resolverUrl + "&eappid=" + mEnterpriseId;
        }

        if (mIsFromImageGallery) {
            resolverUrl = resolverUrl + "&source=image";
        } else if (mCurrentBarcodeType.equals("text")) {
            resolverUrl = resolverUrl + "&source=textentry";
        }

        return resolverUrl;
    }

    /**
     * Handle the touch input when the camera is on standby and the background frame is presented
     *
     * @param v
     * @param event
     * @return Whether the touch input is handled
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true, consuming the touch, only when the view was in standby and the preview was
        // restarted.
        return restoreFromStandby();
    }

    /*---------------------------------------------------------------------------

     * Inner Classes
     ---------------------------------------------------------------------------*/
    private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler {

        @Override
        public void handleNetworkFailure(String url, int responseCode) {

            // Failure always reports status code 3. SDK mode blanks value and type instead of
            // exposing the scanned barcode.
            DecodeResult result = new DecodeResult();
            if (!mIsSDKMode) {
                result.setBarcodeValue(mCurrentBarcode);
                result.setBarcodeType(mCurrentBarcodeType);
            } else {
                result.setBarcodeValue("");
                result.setBarcodeType("");
            }
            result.setStatusCode(3);
            mListener.onDecodeResultReturn(result);
        }

        @Override
        public void handleNetworkSuccess(InputStream responseStream) {
            DecodeResult result = mDecodeResultParser.parseDecodeResult(responseStream);

            // Outside SDK mode, or in SDK mode with status 0, missing fields are filled from the
            // scan; SDK mode uses "Unknown" for the type. For an SDK non-zero status, value and
            // type are blanked.
            if (!mIsSDKMode || result.getStatusCode() == 0) {
                if (result.getBarcodeValue() == null) {
                    result.setBarcodeValue(mCurrentBarcode);
                }
                if (result.getBarcodeType() == null) {
                    if (mIsSDKMode) {
                        result.setBarcodeType("Unknown");
                    } else {
                        result.setBarcodeType(mCurrentBarcodeType);
                    }
                }
            } else {
                if (mIsSDKMode) {
                    result.setBarcodeValue("");
                    result.setBarcodeType("");
                }
            }
            mListener.onDecodeResultReturn(result);
        }
    }

    /**
     * Created in init with the default Handler constructor, so messages run on the looper of the
     * thread that built this view.
     */
    private class DecoderHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Unknown message codes are ignored.
            switch (msg.what) {
                case MSG_SHOW_HELP_TOAST:
                    mHelpDisplayedTime = System.currentTimeMillis();
                    showHelpToast();
                    break;
                case MSG_SHOW_BARCODE_PROMT:
                    displayBarcodePrompt();
                    break;
                case MSG_DISMISS_BARCODE_PROMPT:
                    removeBarcoePrompt();
                    break;
                case MSG_ENTER_STANDBY:
                    enterStandby();
                    break;
            }
        }
    }

}
