/*
 * Adds nothing to Button; it has only the constructor used when inflating from XML.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button.
 */
public class SLButton extends Button {

	public SLButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
