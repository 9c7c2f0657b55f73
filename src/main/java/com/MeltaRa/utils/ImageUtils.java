/*
 * Static bitmap helpers for five jobs: turning pixels into one byte each, shrinking a bitmap so
 * its longer side fits a limit, decoding a drawable resource at a power-of-two subsample for an
 * ImageView's fixed layout size, masking a bitmap to rounded corners with a colored border, and
 * cropping a centered square. The methods do not call one another and share no state.
 */
package com.MeltaRa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

public class ImageUtils {
	/**
	 * data must hold at least width*height bytes, and each pixel lands at the same row-major
	 * index. The byte at bits 16-23 is named b and the low byte r.
	 */
	public static void getImageBuffer(byte[] data, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		for (int i = 0; i < pixels.length; i++) {
			int black = pixels[i];
			int b = (black >> 16) & 0xff;
			int g = (black >> 8) & 0xff;
			int r = black & 0xff;
			// Pixels whose three bytes are equal copy that byte directly. The weighted sum below
			// adds up to only 31/32, so gray 255 would come out as 31+7+63+127+15 = 243.
			if ((b == g) && (g == r)) {
				data[i] = (byte) b;
			} else {
				// The weights are r/8, b*(1/32+1/4) and g*(1/2+1/16), each shift truncating. For
				// example b=200, g=100, r=40 gives 5+6+50+50+6 = 117.
				data[i] = (byte) ((r >> 3)
						+ ((b >> 5) + (b >> 2) + (g >> 1) + (g >> 4)));
			}
		}
	}

	/**
	 * Scales proportionally only when the longer side exceeds dim, and a square bitmap takes the
	 * height branch. With 4000x3000 and dim 1000, height becomes 3000*1000/4000 = 750 and width
	 * becomes 1000.
	 */
	public static Bitmap resizeToMaxDimensions(Bitmap original, int dim) {
		boolean toResize = false;
		int width = original.getWidth();
		int height = original.getHeight();

		if (width > height) {

			if (width > dim) {
				toResize = true;
				height = height * dim / width;
				width = dim;
			}

		} else {

			if (height > dim) {
				toResize = true;
				width = width * dim / height;
				height = dim;
			}

		}

		if (toResize == true) {
			Bitmap temp = original;
			original = Bitmap.createScaledBitmap(temp, width, height, false);
			// The input is recycled once a scaled copy exists, so callers must use only the
			// returned bitmap.
			temp.recycle();
		}

		return original;
	}

	public static void setImageViewSrcScaled(ImageView imageView, int resId) {
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		// Missing layout params or non-positive sizes, such as MATCH_PARENT or WRAP_CONTENT, fall
		// back to a plain resource load with no subsampling.
		if (lp == null || lp.width <= 0 || lp.height <= 0) {
			imageView.setImageResource(resId);
			return;
		}

		// Decode bounds only
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactoryInstrumentation.decodeResource(imageView.getResources(),
				resId, options);

		// Calculate inSampleSize
		final int width = lp.width;
		final int height = lp.height;
		final int srcWidth = options.outWidth;
		final int srcHeight = options.outHeight;
		int inSampleSize = 1;
		int tmpWidth = srcWidth;
		int tmpHeight = srcHeight;
		// Doubles the sample size while either halved side is still at least the view's size, so
		// both decoded sides end strictly below it. For a 1000x800 source and a 300x300 view, the
		// sides go 500x400, then 250x200, giving 4.
		while (tmpWidth >= width || tmpHeight >= height) {
			inSampleSize <<= 1;
			tmpWidth >>= 1;
			tmpHeight >>= 1;
		}

		// Decode bitmap with inSampleSize set
		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		imageView.setImageBitmap(BitmapFactoryInstrumentation.decodeResource(
				imageView.getResources(), resId, options));
	}

	/**
	 * A white rounded rectangle is drawn first, and SRC_IN then keeps bitmap pixels only inside
	 * that shape. The colored stroke is drawn last, centered on the rectangle's edge. Dip sizes
	 * are converted with display metrics and truncated to int.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color,
			int cornerDips, int borderDips, Context context) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		int borderSizePx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, borderDips, context
						.getResources().getDisplayMetrics());
		int cornerSizePx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, cornerDips, context
						.getResources().getDisplayMetrics());

		final int colorLight = color;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		paint.setColor(colorLight);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderSizePx);
		canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

		return output;
	}

	/**
	 * Takes the largest centered square. A 300x200 source gives size 200 at offset (150-100,
	 * 100-100) = (50, 0).
	 */
	static Bitmap createBitMapCenterSquare(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();

		int size = (width < height ? width : height);
		Bitmap rz = Bitmap.createBitmap(src, width / 2 - size / 2, height / 2
				- size / 2, size, size);
		return rz;
	}
}
