package com.MeltaRa.view.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's own dialogs, drawn in the given theme.
 */
public class SLDialog extends Dialog {

	public SLDialog(Context context) {
		super(context);
	}

	public SLDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}
