package com.MeltaRa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.MeltaRa.manager.SLPreferenceManager;

/**
 * Introduces the QR card on the first visit. Once shown it is marked in the preferences, so the
 * Hub and More screens go straight to the card from then on. Continue opens the card.
 */
public class QRCardIntro extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcard_intro);
		SLPreferenceManager.getInstance(this).setQRcardIntroShown();
		findViewById(R.id.qrcard_intro_continue).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, DisplayCode.class));
		finish();
	}
}
