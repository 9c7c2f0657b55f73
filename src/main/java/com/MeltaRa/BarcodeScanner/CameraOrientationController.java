package com.MeltaRa.BarcodeScanner;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.MeltaRa.coresdk.AndroidVersionHelper;

/**
 * Turns the camera preview to match the display rotation. Needs API 9 (camera info and display
 * orientation); below that newInstance returns null and the scanner stays in landscape.
 */
public class CameraOrientationController
{
	private CameraOrientationController()
	{
	}

	public static CameraOrientationController newInstance()
	{
		if (AndroidVersionHelper.getAndroidVesion() < 9)
			return null;
		return new CameraOrientationController();
	}

	/**
	 * Uses the first back-facing camera, the one Camera.open() opens.
	 */
	public void setCameraDisplayOrientation(Activity activity, Camera camera)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		int count = Camera.getNumberOfCameras();
		for (int i = 0; i < count; i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				break;
		}

		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			result = (360 - (info.orientation + degrees) % 360) % 360;
		}
		else
		{
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
}
