/*
 * Adds nothing to ToggleButton; SettingItemView looks for this type to find a row's switch.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * The app's on/off switch.
 */
public class SLToggleButton extends ToggleButton {

	public SLToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
