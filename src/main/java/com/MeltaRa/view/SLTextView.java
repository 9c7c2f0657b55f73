package com.MeltaRa.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, with the app's font choices.
 */
public class SLTextView extends TextView {

	public static final int DEFAULT_FONT_BOLD = Typeface.BOLD;

	public SLTextView(Context context) {
		super(context);
	}

	public SLTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SLTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Sets the default typeface in the given style (DEFAULT_FONT or DEFAULT_FONT_BOLD). */
	public void setCustomTypeFace(int font) {
		setTypeface(Typeface.DEFAULT, font);
	}
}
