/*
 * Static view helpers for unique view ids across API levels, the screen's shorter pixel edge,
 * starting an activity with a scene transition where the platform has it, US-dollar price text,
 * and opening a URL in WebViewActivity. Only the fallback id counter holds state.
 */
package com.MeltaRa.utils;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.MeltaRa.navDrawer.WebViewActivity;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

	/**
	 * Backs ids below API 17. It starts at 1, so the first id handed out is 1.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	public static int getViewId() {
		final int id;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			id = generateViewId();
		} else {
			// call directly when available
			id = View.generateViewId();
		}
		return id;
	}

	/**
	 * Reads the counter, computes the next value and commits it with compareAndSet, retrying if
	 * another thread moved the counter in between. Each caller therefore gets a distinct id in
	 * 1..0x00FFFFFF until the counter wraps back to 1.
	 */
	private static int generateViewId() {
		// Android id counter declared as sNextGeneratedId
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range
			// under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	public static int findMinEdge(Context context) {
		int minEdge = 0;
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		if (width >= height)
			minEdge = height;
		else
			minEdge = width;
		return minEdge;
	}

	public static void startActivityWithTransition(final Activity activity,
			Intent i) {
		// API 21 is where makeSceneTransitionAnimation is available; older versions start the
		// activity without options.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			activity.startActivity(i, ActivityOptions
					.makeSceneTransitionAnimation(activity).toBundle());
		} else {
			activity.startActivity(i);
		}
	}

	/**
	 * A null price gives "$?.??", and 3.5 gives "$3.50". Locale.US keeps the decimal separator a
	 * dot on every device locale.
	 */
	public static String formatPrice(Double price) {
		if (price == null) {
			return "$" + "?.??";
		} else {
			// build a formatted string of the price
			return "$" + String.format(Locale.US, "%.2f", price);
		}
	}
	
	public static void startWebViewActivity(Context context, String url)
	{
		Intent intent = new Intent();
	    intent.setClass(context, WebViewActivity.class);
	    intent.setData(Uri.parse(url));
	    // The page name and display state are fixed for every URL opened this way.
	    intent.putExtra(WebViewActivity.KEY_PAGE_NAME, "1d_landing");
	    intent.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE, WebViewActivity.WEBVIEW_DISPLAY_STATE_1D);
	    context.startActivity(intent);
	}
}
