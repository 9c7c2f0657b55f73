package com.MeltaRa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * One row of a settings screen: the views the layout puts in it (a title, and an SLToggleButton
 * when the setting is a switch).
 */
public class SettingItemView extends LinearLayout {

	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The row's switch, or null when the row has none. */
	public SLToggleButton getToggleButton() {
		return findToggle(this);
	}

	private static SLToggleButton findToggle(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof SLToggleButton) {
				return (SLToggleButton) child;
			}
			if (child instanceof ViewGroup) {
				SLToggleButton toggle = findToggle((ViewGroup) child);
				if (toggle != null) {
					return toggle;
				}
			}
		}
		return null;
	}
}
