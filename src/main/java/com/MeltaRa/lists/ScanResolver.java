/*
 * Sends a resolver URL through a NetworkClient owned by this object, and on a reply parses the
 * stream into a DecodeResult that SLActionExecutor runs against the held activity. The owning
 * screen must forward its resume and pause to resume() and pause() around requests. On failure the
 * user sees a server-error toast when the device is connected, otherwise a network-error dialog.
 */
package com.MeltaRa.lists;

import android.app.Activity;

import com.MeltaRa.BarcodeScanner.DecodeResponseParser;
import com.MeltaRa.BarcodeScanner.DecodeResult;
import com.MeltaRa.actions.ActionListener;
import com.MeltaRa.actions.SLActionExecutor;
import com.MeltaRa.network.NetworkClient;

import java.io.InputStream;

/**
 * Resolves a stored resolver URL as a scan: the resolver's reply is parsed into actions, which
 * are run for the list's activity.
 */
class ScanResolver implements NetworkClient.NetworkResponseHandler, ActionListener {

	private final Activity mActivity;
	private final NetworkClient mNetworkClient;

	ScanResolver(Activity activity) {
		mActivity = activity;
		mNetworkClient = new NetworkClient(activity, this);
	}

	void resume() {
		mNetworkClient.resume();
	}

	void pause() {
		mNetworkClient.pause();
	}

	void resolve(String resolverUrl) {
		// A null or empty URL is ignored: no request is sent and no handler is called.
		if (resolverUrl != null && resolverUrl.length() > 0)
			mNetworkClient.sendRequest(resolverUrl);
	}

	@Override
	public void handleNetworkSuccess(InputStream in) {
		DecodeResult result = DecodeResponseParser.getInstance(false).parseDecodeResult(in);
		SLActionExecutor.getInstance(mActivity, this).doActions(result);
	}

	@Override
	public void handleNetworkFailure(String msg, int httpCode) {
		if (mNetworkClient.isDeviceConnected(null)) {
			mNetworkClient.showSLServerErrorToast();
		} else {
			mNetworkClient.showNetworkErrorDialog();
		}
	}

	@Override
	public void actionFinished() {
	}
}
