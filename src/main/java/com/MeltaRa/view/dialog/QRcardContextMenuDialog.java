package com.MeltaRa.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.MeltaRa.R;

/**
 * Long-press menu of the QR card: save the image or edit the card. Each choice closes the dialog
 * and is handed to the handler.
 */
public class QRcardContextMenuDialog extends Dialog implements View.OnClickListener {

	public interface QRcardContextMenuHandler {
		void onSaveImage();

		void onEditQRcard();
	}

	private final QRcardContextMenuHandler mHandler;

	public QRcardContextMenuDialog(Context context, QRcardContextMenuHandler handler) {
		super(context);
		mHandler = handler;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qrcard_context_menu);
		setCanceledOnTouchOutside(true);
		findViewById(R.id.qrcard_save).setOnClickListener(this);
		findViewById(R.id.qrcard_edit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == R.id.qrcard_save) {
			mHandler.onSaveImage();
		} else if (v.getId() == R.id.qrcard_edit) {
			mHandler.onEditQRcard();
		}
	}
}
