package com.MeltaRa.device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.MeltaRa.R;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves images to the device gallery through the media store.
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";
	private final Context mContext;

	public ImageUtil(Context context) {
		mContext = context;
	}

	/**
	 * Writes the bitmap as a PNG into a new media store image. Returns false (and leaves no entry)
	 * when there is no bitmap or it cannot be written.
	 */
	public boolean saveImageInGallery(Bitmap bitmap, ContentResolver contentResolver) {
		if (bitmap == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, mContext.getString(R.string.app_name));
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "qrcard_" + now + ".png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.DATE_TAKEN, now);
		Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return false;
		}
		boolean saved = false;
		OutputStream out = null;
		try {
			out = contentResolver.openOutputStream(uri);
			saved = out != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.w(TAG, "saving the image failed", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					saved = false;
				}
			}
		}
		if (!saved) {
			contentResolver.delete(uri, null, null);
		}
		return saved;
	}
}
