/*
 * Builds its two children in code rather than from a layout. A bold title takes the remaining
 * width and shows the activity's title when the context is an Activity. A sync-icon button on the
 * right calls the registered callback, and taps before a callback is set do nothing.
 */
package com.MeltaRa.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A screen's title bar: the screen title and a pedal button that re-enters (refreshes) the screen.
 */
public class SLTitleBarView extends LinearLayout {

	public interface PedalButtonCallback {
		void onEnteringScreenFromTitleBarPedal();
	}

	private PedalButtonCallback mCallback;

	public SLTitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		SLTextView title = new SLTextView(context);
		title.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
		// setTextSize with a single float is in sp, while setPadding on the next line takes raw
		// pixels.
		title.setTextSize(18);
		title.setPadding(16, 8, 16, 8);
		if (context instanceof Activity) {
			title.setText(((Activity) context).getTitle());
		}
		// Width 0 with weight 1 gives the title all space the button does not use.
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		ImageButton pedal = new ImageButton(context);
		pedal.setImageResource(android.R.drawable.ic_popup_sync);
		pedal.setContentDescription("Refresh");
		pedal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.onEnteringScreenFromTitleBarPedal();
				}
			}
		});
		addView(pedal, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setPedalButtonCallback(PedalButtonCallback callback) {
		mCallback = callback;
	}
}
