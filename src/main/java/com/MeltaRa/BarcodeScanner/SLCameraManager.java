/*
 * Opens the device camera on a worker thread, sets its focus, scene and preview size, and feeds
 * preview frames into a PreviewDecodeManager created in the constructor. The surface callbacks,
 * startCameraPreview and stopCameraPreview form the lifecycle. startCameraPreview needs a surface
 * holder, opens the camera if needed and waits up to three seconds for it, then sets the display,
 * picks a preview size and calls startPreview. startPreview makes the decode manager the preview
 * callback, starts its decode thread and begins an autofocus loop driven by MSG_START_FOCUS. Open
 * failures are reported through OnCameraFailureListener, and mFailureEventHandled keeps one
 * failure from being reported twice.
 */
package com.MeltaRa.BarcodeScanner;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import com.MeltaRa.coresdk.AndroidVersionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class SLCameraManager implements	SurfaceHolder.Callback, Runnable
{
	private String tag = "CAMERA-SL";
	private PreviewDecodeManager mPreviewDecodeHandler;
	/**
	 * Delays in ms for the first focus request and for each repeat after a focus result.
	 */
	private static final int FOCUS_DELAY_START = 0;
	private static final int FOCUS_DELAY = 1000;
	private static final int MSG_START_FOCUS = 101;

	private SurfaceHolder mSurfaceHolder;
	private Camera mCameraDevice;
	private Activity mHostActivity;
	/**
	 * Non-null only between openCameraInNewTread and the join in startCameraPreview.
	 */
	private Thread mCameraOpenThread;
	private boolean mPreviewing = false;
	/**
	 * Set by startCameraPreview and cleared by stopCameraPreview; surfaceChanged restarts the
	 * preview only while it is set.
	 */
	private boolean mRunning = false;
	private OnCameraFailureListener mFailureListener;
	private CameraOrientationController mCameraOrientationController;

	/**
	 * Set when run has already reported an open failure, so startCameraPreview skips the second
	 * report once and then resets the flag.
	 */
	private boolean mFailureEventHandled = false;
	private String mManufacturer = null;
	private String mModel = null;


	public interface OnCameraFailureListener
	{
		public void onCameraFailure();
	}

	/**
	 * Built with the default Handler constructor, so it uses the looper of the constructing thread
	 * and handles focus messages there.
	 */
	CameraHandler mHandler = new CameraHandler();

	private class CameraHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Each round marks the camera unfocused and asks for autofocus. The callback
				// records the result and schedules the next round after FOCUS_DELAY. If autoFocus
				// throws, the next round is still scheduled, so the loop ends only when the
				// preview stops or the camera is gone.
				case MSG_START_FOCUS:
					if (mCameraDevice != null && mPreviewing)
					{
						try
						{
							mPreviewDecodeHandler.notifyCameraFocus(false);
							mCameraDevice.autoFocus(new Camera.AutoFocusCallback()
							{
								public void onAutoFocus(boolean success, Camera camera)
								{
									if (camera != null)
									{
										mPreviewDecodeHandler.notifyCameraFocus(success);
										triggerRefocusForFocusModeContinuousPicture(camera);
										startFocus(FOCUS_DELAY);
									}
								}
							});
						} catch (Exception e)
						{
							startFocus(FOCUS_DELAY);
						}
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * In continuous-picture mode, cancelAutoFocus and setting the same mode again return focusing
	 * to continuous mode after each one-shot autoFocus call.
	 */
	private void triggerRefocusForFocusModeContinuousPicture(Camera camera)
	{
		Camera.Parameters params = camera.getParameters();
		if (params.getFocusMode().equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
		{
			camera.cancelAutoFocus();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(params);
		}
	}

	/**
	 * Throws NullPointerException for a null activity or preview; the activity serves both as
	 * context and as host. Registers for surface callbacks, so mSurfaceHolder is only set later,
	 * by surfaceChanged.
	 */
	public SLCameraManager(Activity callerContext, VideoPreview preview, boolean useJNIDecoder, PreviewDecodeManager.OnDecodeListener listener)
	{
		if (callerContext == null || preview == null)
		{
			throw new NullPointerException();
		}

		mHostActivity = callerContext;
		mPreviewDecodeHandler = new PreviewDecodeManager(mHostActivity, useJNIDecoder, listener,callerContext );
		preview.setWillNotDraw(false);

		SurfaceHolder holder = preview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mCameraOrientationController = CameraOrientationController.newInstance();
	}

	public Camera getCameraDevice() {
		return  mCameraDevice;
	}

	public void setOnCameraFailureListener(OnCameraFailureListener listener)
	{
		mFailureListener = listener;
	}

	public void openCameraInNewTread() {
		mCameraOpenThread = new Thread(this);
		mCameraOpenThread.start(); // launches run.
	}

	/**
	 * Runs on mCameraOpenThread, synchronized on this so it never overlaps the release loop in
	 * stopCameraPreview. Focus and scene are set only when the version helper reports 14 or more.
	 * On an exception the camera is cleared and any listener is told at once.
	 */
	public void run() {
		synchronized (this)
		{
			if (mCameraDevice == null)
			{
				try
				{
					mCameraDevice = Camera.open();
					if (mCameraDevice != null) {
						if (AndroidVersionHelper.getAndroidVesion() >= 14) {
							Camera.Parameters cameraParams = mCameraDevice.getParameters();
							setFocusMode(cameraParams);
							setSceneMode(cameraParams);
							mCameraDevice.setParameters(cameraParams);
						}
					}
					else
					{
						Log.d(tag, "Camera is NULL in run");
					}
				}
				catch (Exception e)
				{
					Log.d(tag, " exception while opening camera");
					mCameraDevice = null;
					if (mFailureListener != null)
					{
						mFailureListener.onCameraFailure();
						mFailureEventHandled = true;
					}
				}
			}
		}
	}

	/**
	 * Returns the same parameters object so callers can pass it straight to setParameters.
	 */
	private Camera.Parameters setSceneMode(Camera.Parameters cameraParams)
	{
		List<String> supportedSceneModes = cameraParams.getSupportedSceneModes();
		if (supportedSceneModes != null)
		{
			if (supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_BARCODE))
			{
				cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
			}
		}
		return cameraParams;
	}

	private void setSceneMode(Camera camera)
	{
		camera.setParameters(setSceneMode(camera.getParameters()));
	}


	/**
	 * Clears the auto exposure lock when supported. When the minimum and maximum compensation are
	 * both non-zero, it sets compensation to the maximum: a range of -2..2 gives 2, while a range
	 * of 0..0 leaves it unchanged.
	 */
	private void setExposure(Camera.Parameters cameraParams)
	{
		Log.d(tag, "setExposure currently: " + cameraParams.getExposureCompensation());
		if (cameraParams.isAutoExposureLockSupported()) {
			Log.d(tag, "setAutoExposureLock currently: " + cameraParams.getAutoExposureLock());
			cameraParams.setAutoExposureLock(false);
			Log.d(tag, "setAutoExposureLock set to: false");
		}
		else {
			Log.d(tag, "autoExposureLock not supported");
		}

		int minExposureCompensation = cameraParams.getMinExposureCompensation();
		int maxExposureCompensation= cameraParams.getMaxExposureCompensation();
		Log.d(tag, "setExposure: minExposureCompensation = " + minExposureCompensation);
		Log.d(tag, "setExposure: maxExposureCompensation = " + maxExposureCompensation);
		if ( minExposureCompensation != 0 && maxExposureCompensation != 0) {
			Log.d(tag, "setExposure: Exposure is supported and set to " + maxExposureCompensation);
			cameraParams.setExposureCompensation(maxExposureCompensation);
		}	else {
			Log.d(tag, "setExposure: setting exposure is not supported");
		}
	}

	private void setWhiteBalance(Camera.Parameters cameraParams) {
		Log.d(tag, "setWhiteBalance: White Balance modes are: " + cameraParams.getSupportedWhiteBalance());
		List<String> supportedWhiteBalance = cameraParams.getSupportedWhiteBalance();
		if (supportedWhiteBalance != null) {
			String bestWhiteBalance = chooseWhiteBalance(supportedWhiteBalance);
			if (bestWhiteBalance != null) {
				Log.d(tag, "setWhiteBalance: White Balance is supported and set to: " + bestWhiteBalance);
				cameraParams.setWhiteBalance(bestWhiteBalance);
			}
		}
	}

	/**
	 * Takes the first supported mode in the order twilight, shade, cloudy daylight, auto. Returns
	 * null for a null list or when none of these is present.
	 */
	public String chooseWhiteBalance(List<String> whiteBalances) {
		String whiteBalance = null;
		if (whiteBalances != null) {
			if (whiteBalances.contains(Camera.Parameters.WHITE_BALANCE_TWILIGHT)) {
				whiteBalance = Camera.Parameters.WHITE_BALANCE_TWILIGHT;
			} else if (whiteBalances.contains(Camera.Parameters.WHITE_BALANCE_SHADE)) {
				whiteBalance = Camera.Parameters.WHITE_BALANCE_SHADE;
			}else if (whiteBalances.contains(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT)) {
				whiteBalance = Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT;
			} else if (whiteBalances.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
				whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;
			}
		}
		return whiteBalance;
	}

	/**
	 * Two specific device models get auto focus. Other devices prefer macro, then continuous
	 * picture, then auto. If auto is chosen but not supported, the camera keeps its current mode.
	 */
	private void setFocusMode(Camera.Parameters cameraParams)
	{
		List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
		if (supportedFocusModes != null) {
			setManufacturerModel();
			if (mModel != null && mModel.equalsIgnoreCase("Galaxy Note 4") && mManufacturer != null && mManufacturer.equalsIgnoreCase("Samsung")) {
				setFocusModeAuto(cameraParams, supportedFocusModes);
			} else 	if (mModel != null && mModel.equalsIgnoreCase("LGMS345")) {
				setFocusModeAuto(cameraParams, supportedFocusModes);
			} else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
			}
			else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else {
				setFocusModeAuto(cameraParams, supportedFocusModes);
			}
		}
	}

	private void setFocusModeAuto(Camera.Parameters cameraParams, List<String> supportedFocusModes) {
		if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
	}

	/**
	 * Each value is filled only while still null, so values given through setModel or
	 * setManufacturer are kept. MANUFACTURER is read by reflection; if that fails it stays null
	 * and the manufacturer check in setFocusMode does not match.
	 */
	private void setManufacturerModel() {

		if (mModel == null) {
			mModel = Build.MODEL;
		}
		try {
			if (mManufacturer == null) {
				Field field = Build.class.getField("MANUFACTURER");
				mManufacturer = (String) field.get(null);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when there is no surface yet, when the camera is not open after the wait, or
	 * when setting the display or starting the preview fails. mRunning is set first, so a later
	 * surfaceChanged retries.
	 */
	public boolean startCameraPreview()
	{
		boolean success = true;
		mRunning = true;
		if (mSurfaceHolder == null)
		{
			success = false;
		}
		else
		{
			if (mCameraDevice == null && mCameraOpenThread == null)
			{
				openCameraInNewTread();
			}

			try
			{
				if (mCameraOpenThread != null)
				{
					// Waits at most 3000 ms; if the open is slower, mCameraDevice is still null
					// below and the call is treated as a failure.
					mCameraOpenThread.join(3000);
				}
			} catch (InterruptedException ignore) {}
			mCameraOpenThread = null;

			if (mCameraDevice == null)
			{
				if (mFailureListener != null)
				{
					if (!mFailureEventHandled)
					{
						mFailureListener.onCameraFailure();
					}
					else
					{
						mFailureEventHandled = false;
					}
				}

				success = false;
			}
			else
			{
				// Any running preview is stopped first so the display and preview size can be
				// changed.
				if (mPreviewing)
				{
					stopPreview();
				}

				try
				{
					mCameraDevice.setPreviewDisplay(mSurfaceHolder);

				}	catch (Throwable t)
				{
					stopCameraPreview();
					if (mFailureListener != null)
					{
						mFailureListener.onCameraFailure();
					}
					return false;
				}
				try
				{
					DisplayMetrics metrics = new DisplayMetrics();
					mHostActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

					// Long side of the display, compared with the current preview width to decide
					// whether a wider preview size is wanted.
					int maxDisplayResolution = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;

					Camera.Parameters params = mCameraDevice.getParameters();
					int nCameraZoomResolution = params.getPreviewSize().width;
					int nResolutionDisplacement = maxDisplayResolution - nCameraZoomResolution;

					// Is the camera's preview display pixelated?
					Class CameraParameters = params.getClass();
					// Acts only when the preview width differs from the display's long side by
					// more than 120 pixels. Display 1920 and preview 640 differ by 1280, so a new
					// size is sought; 1920 and 1840 differ by 80, so nothing changes.
					if (Math.abs(nResolutionDisplacement) > 120)
					{
						Method getSupportedPreviewSizes = CameraParameters.getMethod("getSupportedPreviewSizes");
						if (getSupportedPreviewSizes != null)
						{
							List<Camera.Size> listPreviewSizes = (List<Camera.Size>) getSupportedPreviewSizes.invoke(params, (Object[]) null);
							if (listPreviewSizes.size() >= 2)
							{
								// The order of the list is judged from its first two entries only.
								// Either loop walks from the smallest size upward and takes the
								// first whose width reaches the display's long side. If none is
								// wide enough, the size stays as it was.
								boolean bResolutionsAscend = (listPreviewSizes.get(0).width < listPreviewSizes.get(1).width || listPreviewSizes.get(0).height < listPreviewSizes.get(1).height);

								if (bResolutionsAscend)
								{
									for (int index = 0; index < listPreviewSizes.size(); ++index)
									{
										Camera.Size csResolution = listPreviewSizes.get(index);

										if (csResolution.width >= maxDisplayResolution)
										{
											params.setPreviewSize(csResolution.width, csResolution.height);
											mCameraDevice.setParameters(params);
											break;
										}
									}
								}
								else
								{
									for (int index = listPreviewSizes.size() - 1; index >= 0; --index)
									{
										Camera.Size csResolution = listPreviewSizes.get(index);

										if (csResolution.width >= maxDisplayResolution)
										{
											params.setPreviewSize(csResolution.width, csResolution.height);
											mCameraDevice.setParameters(params);
											break;
										}
									}
								}
							}
						}
					}
					// Scene mode is applied again after the size change. Any exception in this
					// block is only printed, and the preview still starts.
					setSceneMode(mCameraDevice);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The decode manager reads the width and height here, after any size change, so
				// frames are decoded with the final size.
				mPreviewDecodeHandler.refreshPreviewSize(mCameraDevice);
				success = startPreview();
			}
		}

		return success;
	}

	/**
	 * The preview callback is installed before startPreview so the first frames reach the decode
	 * manager. On success the decode thread starts and the first focus round is posted with no
	 * delay.
	 */
	private boolean startPreview()
	{
		boolean success = true;

		try
		{
			mCameraDevice.setPreviewCallback(mPreviewDecodeHandler);
			if (mCameraOrientationController != null)
			{
				mCameraOrientationController.setCameraDisplayOrientation(mHostActivity, mCameraDevice);
			}
			mCameraDevice.startPreview();

		}
		catch (Throwable t)
		{
			stopCameraPreview();
			if (mFailureListener != null)
			{
				mFailureListener.onCameraFailure();
			}
			return false;
		}

		mPreviewing = true;
		mPreviewDecodeHandler.startDecodingThread();
		mPreviewDecodeHandler.notifyCameraFocus(false);
		startFocus(FOCUS_DELAY_START);

		return success;
	}

	/**
	 * The decode thread is stopped first; the camera itself is stopped only when a preview is
	 * running.
	 */
	private void stopPreview()
	{
		mPreviewDecodeHandler.stopDecodingThread();
		if (mCameraDevice != null && mPreviewing)
		{
			mCameraDevice.stopPreview();
			mCameraDevice.setPreviewCallback(null);
		}
		mPreviewing = false;
	}

	/**
	 * Release is tried up to ten times under the same lock as run, and each exception asks the
	 * host activity to finish.
	 */
	public void stopCameraPreview()
	{
		mRunning = false;
		stopPreview();

		synchronized (this)
		{
			for (int i = 0; i < 10; i++)
			{
				try
				{
					if (mCameraDevice != null)
					{
						mCameraDevice.release();
					}
					mCameraDevice = null;
					break;
				}
				catch (Exception e)
				{
					Log.d(tag, "exception while closing camera, continuing");
					if (i == 9)
					{
						Log.d(tag, "bad camera error, exiting");
					}
					mHostActivity.finish();
				}
			}
		}
	}

	/**
	 * Removing pending messages first keeps at most one focus round queued, even when several
	 * callers schedule one.
	 */
	private void startFocus(int delay)
	{
		mHandler.removeMessages(MSG_START_FOCUS);
		mHandler.sendEmptyMessageDelayed(MSG_START_FOCUS, delay);
	}

	public PreviewDecodeManager getPreviewDecodeHandler()
	{
		return mPreviewDecodeHandler;
	}

	public boolean canConfigureCameraOrientation()
	{
		return mCameraOrientationController != null;
	}

	/**
	 * Ignores holders without a surface. While running, a stopped preview gets the full start; a
	 * running one is restarted without reopening the camera or setting the display again.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (holder.getSurface() == null) {
			return;
		}
		mSurfaceHolder = holder;

		if (mRunning)
		{
			if (!mPreviewing)
			{
				startCameraPreview();
			}
			else
			{
				stopPreview();
				startPreview();
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {}

	/**
	 * Stops the preview but keeps the camera open; startCameraPreview returns false until a new
	 * surface arrives.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		stopPreview();
		mSurfaceHolder = null;
	}

	public String getModel() {
		return mModel;
	}

	public void setModel(String model) {
		this.mModel = model;
	}

	public String getManufacturer() {
		return mManufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.mManufacturer = manufacturer;
	}
}
