/*
 * Shows a contact card as a QR code image and lets the user save it to the gallery or go back to
 * editing it. onCreate takes the content from the intent extra and stores it when it is non-empty.
 * With no extra it falls back to the stored card, and it hands off to CreateCode when there is no
 * stored card either. Saving encodes the content again on a worker thread and reports the result
 * through MyHandler on the main thread, which hides the progress dialog and shows a toast.
 */
package com.MeltaRa;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.MeltaRa.device.ImageUtil;
import com.MeltaRa.encoder.QREncoder;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.view.dialog.QRcardContextMenuDialog;

public class DisplayCode extends NavigationDrawerBaseActivity implements
		View.OnClickListener, View.OnLongClickListener, QRcardContextMenuDialog.QRcardContextMenuHandler {

	/**
	 * Intent extra key for the card content; CreateCode sets it when a card is submitted.
	 */
	public final static String KEY_CODE_CONTENT = "code_content";

	private static final String TAG = "DisplayCode";
	private static final int MIN_QRCODE_SIZE = 300;
	private static final int MAX_QRCODE_SIZE = 550;

	private String cmp_url;

	private SLPreferenceManager mPreferenceManager;
	private SLFlurryManager mFlurryManager;
	private LanguageManager mLanguageManager;

	private int mDisplayWidth;
	private String mCodeContent;
	private ContentResolver mContentResolver;

	private Context mContext;
	private Bitmap mQRcardBitmap;

	/**
	 * Created in onResume and cleared in onPause, so showProgressDialog shows nothing while this
	 * is null.
	 */
	private ProgressDialog mProgressDialog;
	private Thread saveImageThread;

	private MyHandler mHandler;
	private final static int MSG_IMAGE_SAVED_SUCCESS = 101;
	private final static int MSG_IMAGE_SAVED_FAILURE = 102;

	private Button mSaveButton;
	private Button mEditButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.display_code);
		
		mContentResolver = getContentResolver();		
		mHandler = new MyHandler();		
		mPreferenceManager = SLPreferenceManager.getInstance(this);
		mFlurryManager = new SLFlurryManager(this);
		mLanguageManager = new LanguageManager(this);

		SLPreferenceManager preferenceManager = SLPreferenceManager
				.getInstance(this);
		String codeContent = getIntent().getStringExtra(KEY_CODE_CONTENT);
		if (codeContent == null) {
			codeContent = preferenceManager.getQRCardContent();
			if (codeContent == null || codeContent.length() == 0) {
				Intent intent = new Intent(this, CreateCode.class);
				startActivity(intent);
				finish();
				return;
			}
		} else {
			// An empty extra is not stored but is still encoded below; only a missing extra falls
			// back to the stored card.
			if (codeContent.length() > 0) {
				preferenceManager.setQRCardContent(codeContent);
			}
		}

		mCodeContent = codeContent;

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Image side is 90% of the shorter screen side, held between 300 and 550; e.g. 720x1280
		// gives 720*9/10 = 648, clamped to 550, and 240x320 gives 216, raised to 300.
		mDisplayWidth = (Math.min(display.getWidth(), display.getHeight()) * 9) / 10;

		if (mDisplayWidth > MAX_QRCODE_SIZE) {
			mDisplayWidth = MAX_QRCODE_SIZE;
		}
		if (mDisplayWidth < MIN_QRCODE_SIZE) {
			mDisplayWidth = MIN_QRCODE_SIZE;
		}

		// The saved copy in onSaveImage is encoded again at the same width with this flag set to
		// false.
		mQRcardBitmap = QREncoder.encodeQRCode(codeContent, mDisplayWidth, true);

		// If encoding returns null, the image view keeps its layout content and gets no long-press
		// menu.
		if (mQRcardBitmap != null) {
			ImageView imageView = (ImageView) findViewById(R.id.qr_code_image);
			imageView.setImageBitmap(mQRcardBitmap);
			imageView.setOnLongClickListener(this);
		}

		cmp_url = getString(R.string.conf_cmp_url);
		ImageView img = (ImageView) findViewById(R.id.cmp_banner);
		if (img != null) {
			if (cmp_url != null && cmp_url.toLowerCase().startsWith("http://")) {
				img.setOnClickListener(this);
			} else {
				img.setVisibility(View.GONE);
			}
		}

		mSaveButton = (Button) findViewById(R.id.save_qr_button);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveImage();
			}
		});
		
		mEditButton = (Button) findViewById(R.id.edit_qr_button);
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEditQRcard();
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();

		mFlurryManager.logPageView("display_qrcard");

		// A new dialog is built on every resume to replace the one dismissed and cleared in
		// onPause.
		mProgressDialog = new ProgressDialog(this);
	}

	@Override
	protected void onPause() {

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cmp_banner) {
			mFlurryManager.logEvent("qrcard_cmppage_launched");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cmp_url));
			startActivity(intent);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public boolean onLongClick(View v){
		if(v.getId() == R.id.qr_code_image) {
			QRcardContextMenuDialog dialog = new QRcardContextMenuDialog(this, this);
			dialog.show();
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.qrcard_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();

		if (id == R.id.qrcard_edit) {
			onEditQRcard();
		} else if (id == R.id.qrcard_save) {
			onSaveImage();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onSaveImage() {
		// Save the copy of generated QR code.
		showProgressDialog(getStringResource(R.string.msg_qrcard_save_progress));

		// Encoding and the gallery write run off the main thread; results come back only as
		// messages to mHandler, because the dialog and toasts must be touched on the main thread.
		saveImageThread = new Thread(new Runnable() {
			@Override
			public void run() {

				Bitmap bitmap = QREncoder.encodeQRCode(mCodeContent,
						mDisplayWidth, false);

				ImageUtil imageUtil = new ImageUtil(mContext);

				if (imageUtil.saveImageInGallery(bitmap, mContentResolver)) {
					mHandler.sendEmptyMessage(MSG_IMAGE_SAVED_SUCCESS);
					mFlurryManager.logQRcardSaveEvent(true);
				} else {
					mHandler.sendEmptyMessage(MSG_IMAGE_SAVED_FAILURE);
					mFlurryManager.logQRcardSaveEvent(false);
				}
			}

		});

		saveImageThread.start();
	}

	@Override
	public void onEditQRcard() {
		Intent intent = new Intent(this, CreateCode.class);
		startActivity(intent);

		// Finishing here pairs with CreateCode, which in edit mode finishes itself after reopening
		// this screen, so only one of the two stays on the stack.
		finish();
	}
	
	private void showProgressDialog(String msg) {
		// If the dialog is already showing, it is dismissed and shown again with the new message.
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		}
	}

	/**
	 * Built in onCreate on the main thread, so messages sent from the save thread are handled
	 * there.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			
			// hide keeps the dialog object for a later save, while onPause dismisses and clears
			// it; any message code other than the two below leaves toast null and shows nothing.
			if (mProgressDialog != null) {
				mProgressDialog.hide();
			}
			
			Toast toast = null;
			
			switch(msg.what) {
			case MSG_IMAGE_SAVED_SUCCESS:
				toast = Toast.makeText(DisplayCode.this, R.string.msg_qrcard_save_success, Toast.LENGTH_SHORT);
				break;

			case MSG_IMAGE_SAVED_FAILURE:
				toast = Toast.makeText(DisplayCode.this, R.string.msg_qrcard_save_failure, Toast.LENGTH_SHORT);
				break;
			}
			
			if (toast!=null) {
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
}
