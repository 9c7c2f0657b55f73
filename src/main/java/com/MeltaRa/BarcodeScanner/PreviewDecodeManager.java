/*
 * Takes camera preview frames, throttles them, and hands each accepted frame to a background
 * HandlerThread that runs the barcode decoder and reports the result to a listener. onPreviewFrame
 * stores the latest frame in a shared field and posts MSG_DECODE only when not paused, no decode
 * is pending and at least SCAN_DELAY ms have passed since the last decode start. handleMessage
 * then decodes on the decode thread and clears mDecoding when done. When the build config enables
 * the tag scanner, the same frame also goes to the tag SDK on the UI thread, whose listener can
 * report through the same OnDecodeListener. startDecodingThread must run before any frame is
 * posted, and stopDecodingThread quits the looper and drops the handler.
 */
package com.MeltaRa.BarcodeScanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.microsoft.tag.api.Area;
import com.microsoft.tag.api.CompletionStatus;
import com.microsoft.tag.api.Image;
import com.microsoft.tag.api.ScanListener;
import com.microsoft.tag.api.TagContext;
import com.microsoft.tag.api.TagLauncher;
import com.microsoft.tag.api.TagScanner;
import com.microsoft.tag.api.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewDecodeManager implements Camera.PreviewCallback, Handler.Callback
{
	private static Logger LOGGER = LoggerFactory.getLogger(PreviewDecodeManager.class);
	private static final int MSG_DECODE = 201;
	/**
	 * Minimum gap in milliseconds between the starts of two decodes; frames that arrive sooner are
	 * dropped.
	 */
	private static final int SCAN_DELAY = 100;

	public static interface OnDecodeListener
	{
		public void onDecode(BarcodeObject obj);
	}

	/**
	 * Set by the camera manager's autofocus callback and passed to the decoder with each frame.
	 */
	private boolean mCameraFocused;
	/**
	 * True from posting MSG_DECODE until the decode finishes, which blocks further posts so at
	 * most one decode is queued at a time.
	 */
	private boolean mDecoding;
	private Handler mDecodeHandler;
	private HandlerThread mDecodeThread;
	private long mDecodeStartTime;
	private DecoderModule mDecoderModule;
	private OnDecodeListener mDecodeListener;
	/**
	 * Latest accepted frame, written on the preview callback thread and read on the decode thread
	 * and, for tag scanning, on the UI thread.
	 */
	private byte[] mPreviewFrame;

	/**
	 * -1 means unknown, so onPreviewFrame reads the size from the camera the first time it accepts
	 * a frame while either value is negative.
	 */
	private int mPreviewWidth = -1;
	private int mPreviewHeight = -1;

	private boolean mPaused = false;
	private SLBuildConfigManager mBuildConfigManager;
	private TagScanner tagScanner;
	static long timeTotal;
	static int timesCalled = 0;
	private ScanListener scanListener;
	/**
	 * Allows only one tag scan in flight at a time; reset by onComplete or when scanFromFrame
	 * throws.
	 */
	Boolean tagDecodeInProgress = false;
	/**
	 * Instance field, so it is false at construction and the initialize call below runs once per
	 * instance.
	 */
	boolean isTagInitialized = false;
	final String tag = "SL_TRACK";
	Activity hostActivity;


	/**
	 * Creates the build config manager, then throws NullPointerException for a null listener.
	 * Without JNI, DecoderModule.getInstance gets true only when conf_zxing is set and the version
	 * helper reports above 4; with JNI, only the version check applies.
	 */
	public PreviewDecodeManager(Context context, boolean useJNI, OnDecodeListener listener, Activity mainActivity)
	{
		mBuildConfigManager = new SLBuildConfigManager(context);

		if(listener == null)
		{
			throw new NullPointerException();
		}

		final boolean supportsNativeEngine = AndroidVersionHelper.getAndroidVesion() > 4;
		if(!useJNI)
		{
			mDecoderModule =
					DecoderModule.getInstance(LanguageManager.isStringSetTrue(context, R.string.conf_zxing)
							&& supportsNativeEngine);
		}
		else
		{
			mDecoderModule = DecoderModule.getInstance(supportsNativeEngine);
		}

		mDecodeListener = listener;
		hostActivity = mainActivity;


		if (mBuildConfigManager.isMstagScannerEnabled()) {
			if (! isTagInitialized) {
				TagContext.getInstance().initialize(mBuildConfigManager.mstagScannerSdkKey(),
						new Version(mBuildConfigManager.getMajorVersion(), mBuildConfigManager.getMinorVersion()),
						mainActivity);
				isTagInitialized = true;
			}

			// The scanner is created and its listener attached on the UI thread, so tagScanner
			// stays null until that runnable runs, and any failure there is only logged.
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						tagScanner = TagContext.getInstance().createTagScanner(mainActivity);
						initScanListener();
						tagScanner.setListener(scanListener);
					} catch (Exception ex) {
						LOGGER.warn("Unable to start tag scanner", ex);
					}
				}
			});
		}
	}

	/**
	 * Tag results become barcode results only for NO_EXPERIENCE, using the latest experience URI;
	 * every other status just ends the in-progress scan or logs.
	 */
	private void initScanListener() {
		scanListener = new ScanListener()
		{
			public void onTagDetected(Area area, Object state)
			{
				LOGGER.trace("onTagDetected(): " + area.toString());
			}

			public void onAssociatedTag(String associatedTag, Object state)
			{
				LOGGER.trace("MeltaRa Tag Detected: " + associatedTag);
			}

			public void onReadyToLaunch(TagLauncher launcher, Object state)
			{
				LOGGER.trace("onReadyToLaunch()");
				launcher.launchExperience(TagLauncher.LaunchType.NONE);
			}

			public void onComplete(CompletionStatus status, Throwable exception, Object state)
			{
				// Cleared first for every status, so the next handleMessage can submit another
				// frame to the tag scanner.
				tagDecodeInProgress = false;
				switch (status)
				{
					case ERROR:
						LOGGER.warn("Tag decoding error: " + exception.getMessage(), exception);
						break;
					case DEFAULT_EXPERIENCE:
					case CUSTOM_EXPERIENCE:
						break;
					case NO_EXPERIENCE:
						String latestExperienceUri = TagScanner.getLatestExperienceURI();
						LOGGER.debug("Launching tag experience URI: " + latestExperienceUri);
						BarcodeObject decodeObject = CreateTagBarcodeObject(latestExperienceUri);
						mDecodeListener.onDecode(decodeObject);
						// Also clears mDecoding, as handleMessage does after a barcode decode.
						mDecoding = false;
						break;
					case NO_TAG_FOUND:
					case CANCELED:
						break;
					default:
						LOGGER.error("Unrecognized completion status from Tag Scanner: " + status);

						break;
				}
			}
		};
	}

	/**
	 * The final type string is "qr", and the value is the URI passed in.
	 */
	public BarcodeObject CreateTagBarcodeObject(String barcodeValue)
	{
		BarcodeObject barcodeObject = new BarcodeObject();
		barcodeObject.barcodeTypeStr = "tag";
		barcodeObject.barcodeTypeStr = "qr";
		barcodeObject.barcodeValue = barcodeValue;
		return barcodeObject;
	}

	public void setSupportedBarcodeTypes(int barcodeTypesBitSet)
	{
		mDecoderModule.setSupportedTypes(barcodeTypesBitSet);
	}

	/**
	 * A second call while the thread exists does nothing. The handler routes each message to
	 * handleMessage on the new thread.
	 */
	public void startDecodingThread()
	{
		if(mDecodeThread == null)
		{
			mDecodeThread = new HandlerThread("Decoding");
			mDecodeThread.start();
			mDecodeHandler = new Handler(mDecodeThread.getLooper(), this);
		}
	}

	public void resume()
	{
		mPaused = false;
	}

	public void pause()
	{
		mPaused = true;
	}

	/**
	 * Quitting the looper discards pending MSG_DECODE messages. Clearing mDecoding lets
	 * onPreviewFrame post again once a new thread is started.
	 */
	public void stopDecodingThread()
	{
		if(mDecodeThread != null)
		{
			Looper looper = mDecodeThread.getLooper();
			if(looper != null)
			{
				looper.quit();
			}
			mDecodeThread = null;
		}
		mDecodeHandler = null;
		mDecoding = false;
	}

	public void refreshPreviewSize(Camera camera)
	{
		Camera.Size size;
		Camera.Parameters parameters = camera.getParameters();
		size = parameters.getPreviewSize();
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;
	}

	public void notifyCameraFocus(boolean focused)
	{
		mCameraFocused = focused;
	}

	/**
	 * Runs on the thread that delivers preview callbacks. The timing block adds the gap since the
	 * last decode start to the static timeTotal, and resets the total when a gap exceeds 2000 ms.
	 */
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		long totalTimeBetweenLoops =0;
		long timeNow = System.currentTimeMillis();
		long timeSinceLastDecodeStart = timeNow - mDecodeStartTime;
		if (timeSinceLastDecodeStart > 2000)
			timeTotal = 0;
		else
			totalTimeBetweenLoops = timeSinceLastDecodeStart;
		timeTotal = timeTotal + totalTimeBetweenLoops;

		// start decoding on the interval specified by SCAN_DELAY
		if(!mPaused && !mDecoding && data != null && (timeNow - mDecodeStartTime) >= SCAN_DELAY)
		{
			if(mPreviewWidth < 0 || mPreviewHeight < 0)
			{
				refreshPreviewSize(camera);
			}

			// The array is kept by reference. For example, a frame arriving 80 ms after the last
			// decode start is dropped, while one at 100 ms or later is taken.
			mPreviewFrame = data;
			// With no decode thread the frame is stored, but nothing is posted and mDecoding stays
			// false.
			if (mDecodeHandler != null) {
				mDecoding = true;
				mDecodeHandler.sendEmptyMessage(MSG_DECODE);
			}
		}
	}

	/**
	 * Runs on the decode thread and returns true only for MSG_DECODE.
	 */
	public boolean handleMessage(Message msg)
	{
		boolean isDecoded = false;
		if (msg.what == MSG_DECODE) {
			isDecoded = true;
			// Drops any duplicate MSG_DECODE queued behind this one.
			msg.getTarget().removeMessages(MSG_DECODE);


				if (mBuildConfigManager.isMstagScannerEnabled()) {
					try {
						// Skips tag scanning for this frame while a previous tag scan is still
						// running; the barcode decode below still runs.
						if (!tagDecodeInProgress) {
							tagDecodeInProgress = true;
							hostActivity.runOnUiThread(new Runnable() {
								public void run() {
									try {
										Image dataImage = new Image(mPreviewFrame, ImageFormat.NV21, mPreviewWidth, mPreviewHeight);
										tagScanner.scanFromFrame(dataImage, hostActivity.getApplicationContext());
									} catch (Exception ex) {
										tagDecodeInProgress = false;
										LOGGER.error(ex.getMessage(), ex);
									}
								}
							});
						}
					} catch (Exception ex) {
						LOGGER.error(ex.getMessage(), ex);
					}
				}

			// Recorded before decoding, so SCAN_DELAY counts from the start of this decode, not
			// from its end.
			mDecodeStartTime = System.currentTimeMillis();

			// The last two size arguments are half the width and two thirds of the height; a
			// 640x480 preview gives 320 and 320.
			BarcodeObject decodeObject =
					mDecoderModule.decode(mPreviewFrame,
							mPreviewWidth,
							mPreviewHeight,
							mPreviewWidth / 2,
							mPreviewHeight * 2 / 3,
							mCameraFocused);
			// The listener is called for every handled frame, and gets null when the decoder
			// returned nothing or a result without a value.
			if (decodeObject != null && decodeObject.barcodeValue == null)
			{
				decodeObject = null;
			}
			mDecodeListener.onDecode(decodeObject);
			// Cleared only after the listener returns, so no new frame is accepted while the
			// listener is still running.
			mDecoding = false;
		}
		return isDecoded;
	}
}
