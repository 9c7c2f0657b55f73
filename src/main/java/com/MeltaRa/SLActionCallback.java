package com.MeltaRa;

import android.view.View;

/**
 * What a dialog button does when tapped.
 */
public interface SLActionCallback {

	void onClick(View view);
}
