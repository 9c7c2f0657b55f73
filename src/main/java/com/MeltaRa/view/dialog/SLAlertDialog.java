/*
 * Builds an alert window in code. Its title, message, content area and button row all start hidden
 * and become visible only when a setter gives them something. Each setter fills one part, and
 * setButton wires a button so that its callback runs first and the dialog then closes. The
 * window's own title bar is turned off, so setTitle is overridden to show the text in the title
 * view inside the layout.
 */
package com.MeltaRa.view.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MeltaRa.SLActionCallback;

/**
 * The app's alert: a title, a message, optional content and up to two buttons. A button runs its
 * callback (if any) and closes the dialog.
 */
public class SLAlertDialog extends SLDialog {

	private final TextView mTitle;
	private final TextView mMessage;
	private final FrameLayout mContent;
	private final LinearLayout mButtons;
	private final Button mNegative;
	private final Button mPositive;

	public SLAlertDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		// Bottom padding is half of the other sides: at density 2.0 that is 32 px on three sides
		// and 16 px below.
		root.setPadding(pad, pad, pad, pad / 2);
		root.setMinimumWidth((int) (280 * context.getResources().getDisplayMetrics().density));

		mTitle = new TextView(context);
		mTitle.setTextSize(20);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setVisibility(View.GONE);
		root.addView(mTitle);

		mMessage = new TextView(context);
		mMessage.setTextSize(16);
		mMessage.setPadding(0, pad / 2, 0, pad / 2);
		mMessage.setVisibility(View.GONE);
		root.addView(mMessage);

		mContent = new FrameLayout(context);
		mContent.setVisibility(View.GONE);
		root.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mButtons = new LinearLayout(context);
		mButtons.setGravity(Gravity.END);
		mButtons.setVisibility(View.GONE);
		mNegative = new Button(context);
		mNegative.setVisibility(View.GONE);
		mPositive = new Button(context);
		mPositive.setVisibility(View.GONE);
		// Negative is added before positive, so with the row aligned to its end the positive
		// button sits last.
		mButtons.addView(mNegative);
		mButtons.addView(mPositive);
		root.addView(mButtons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
		// A null or empty title hides the view instead of leaving a blank line.
		mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	public void setMessage(String message) {
		// Clears any limit left by an earlier setMessageWithLineLimit, so a plain message shows in
		// full.
		mMessage.setMaxLines(Integer.MAX_VALUE);
		mMessage.setText(message);
		mMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
	}

	/** Shows the message cut to at most maxLines lines, ending in an ellipsis. */
	public void setMessageWithLineLimit(String message, int maxLines) {
		setMessage(message);
		// Must come after setMessage, which resets the line limit.
		mMessage.setMaxLines(maxLines);
		mMessage.setEllipsize(TextUtils.TruncateAt.END);
	}

	/** Puts a view (e.g. an input field) below the message. */
	public void setContent(View content) {
		// Replaces any earlier content rather than stacking it.
		mContent.removeAllViews();
		mContent.addView(content);
		mContent.setVisibility(View.VISIBLE);
	}

	public void setPositiveButton(String text, SLActionCallback callback) {
		setButton(mPositive, text, callback);
	}

	public void setNegativeButton(String text, SLActionCallback callback) {
		setButton(mNegative, text, callback);
	}

	/**
	 * Calling this again for the same button replaces its text and listener. The row becomes
	 * visible once either button is set, and nothing here hides it again.
	 */
	private void setButton(Button button, String text, final SLActionCallback callback) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		mButtons.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onClick(v);
				}
				// Dismiss follows the callback, so the callback runs while the dialog is still
				// showing; with a null callback the button only closes the dialog.
				dismiss();
			}
		});
	}
}
