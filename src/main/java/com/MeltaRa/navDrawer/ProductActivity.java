/*
 * Shows a spinner, takes the barcode from the extra or the stored product, and requests the SDK's
 * product URL for it through a NetworkClient that is paused and resumed with the activity. A reply
 * that parses into an AllInfoResult with a product is forwarded as raw JSON to
 * NearbyStoresActivity3. No barcode, a network failure, a parse failure or a missing product all
 * go to showProductPage. Each outcome ends in finish().
 */
package com.MeltaRa.navDrawer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.app.AppManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.product.AllInfoResult;
import com.MeltaRa.utils.UriAdapter;
import com.MeltaRa.utils.ViewUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Product page of a barcode (extra barcode_value, else the latest scan): fetches the all-info
 * product with its stores and prices and shows it in NearbyStoresActivity3. When the product
 * can't be had, the product link (intent data or share_url) opens in the web view.
 */
public class ProductActivity extends NavigationDrawerBaseActivity implements NetworkClient.NetworkResponseHandler {

	private NetworkClient mNetworkClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProgressBar progress = new ProgressBar(this);
		progress.setIndeterminate(true);
		setContentView(progress);

		String barcode = getIntent().getStringExtra(WebViewActivity.KEY_BARCODE_VALUE);
		if (barcode == null) {
			// Without the extra, the barcode of the product from getSingleProduct is used, and it
			// can still be null.
			barcode = ((AppManager) getApplication()).getmDBManager().getSingleProduct().getBarcode();
		}
		// The client is created before the null check, so onResume and onPause have one to call
		// even when showProductPage finishes at once.
		mNetworkClient = new NetworkClient(this, this);
		if (barcode == null) {
			showProductPage();
			return;
		}
		mNetworkClient.sendRequest(SDKManager.getInstance(this).getProductUrl(barcode));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mNetworkClient.resume();
	}

	@Override
	protected void onPause() {
		mNetworkClient.pause();
		super.onPause();
	}

	@Override
	public void handleNetworkSuccess(InputStream in) {
		String json;
		AllInfoResult result;
		try {
			Reader reader = new InputStreamReader(in, "UTF-8");
			StringWriter out = new StringWriter();
			char[] buf = new char[4096];
			int n;
			// The whole body is read into a string first because the same text is parsed here and
			// also passed on as the extra.
			while ((n = reader.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			json = out.toString();
			// Uri fields need UriAdapter, since Gson has no built-in mapping for android.net.Uri.
			Gson gson = new GsonBuilder().registerTypeAdapter(Uri.class, new UriAdapter()).create();
			result = gson.fromJson(json, AllInfoResult.class);
		} catch (Exception e) {
			result = null;
			json = null;
		}
		// A result without a product doesn't go to the stores screen; the product link is tried
		// instead.
		if (result == null || result.getProduct() == null) {
			showProductPage();
			return;
		}
		Intent intent = new Intent(this, NearbyStoresActivity3.class);
		// The extra carries the JSON text read above, not the parsed object.
		intent.putExtra(NearbyStoresActivity3.ALL_INFO_RESULT, json);
		ViewUtils.startActivityWithTransition(this, intent);
		// Finishing removes the spinner screen, so Back from the stores screen skips it.
		finish();
	}

	@Override
	public void handleNetworkFailure(String msg, int httpCode) {
		showProductPage();
	}

	/** Opens the product link in the web view, or tells the user the product can't be shown. */
	private void showProductPage() {
		Uri uri = getIntent().getData();
		String shareUrl = getIntent().getStringExtra(WebViewActivity.KEY_PAGE_SHAREURL);
		// Intent data wins; share_url is used only when the intent has no data URI.
		if (uri == null && shareUrl != null) {
			uri = Uri.parse(shareUrl);
		}
		if (uri != null) {
			Intent intent = new Intent(this, WebViewActivity.class);
			// Copies every extra of this intent onto the web view intent, then sets the data, page
			// name and display state over them.
			intent.putExtras(getIntent());
			intent.setData(uri);
			intent.putExtra(WebViewActivity.KEY_PAGE_NAME, "1d_landing");
			intent.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE, WebViewActivity.WEBVIEW_DISPLAY_STATE_1D);
			startActivity(intent);
		} else {
			Toast.makeText(this, getString(R.string.search_for_product_search_error), Toast.LENGTH_SHORT).show();
		}
		// Finishes in both branches, so after the toast the user is back on the previous screen.
		finish();
	}
}
