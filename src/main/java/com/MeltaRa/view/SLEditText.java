package com.MeltaRa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text field.
 */
public class SLEditText extends EditText {

	public SLEditText(Context context) {
		super(context);
	}

	public SLEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SLEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The entered text without leading and trailing blanks. */
	public String getTrimmedText() {
		return getText().toString().trim();
	}
}
