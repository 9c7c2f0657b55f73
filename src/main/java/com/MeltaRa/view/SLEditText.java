package com.MeltaRa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text field.
 */
public class SLEditText extends EditText {

	public SLEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The entered text without leading and trailing blanks. */
	public String getTrimmedText() {
		return getText().toString().trim();
	}
}
