/*
 * Runs each request on its own thread and hands the handler exactly one success or failure per
 * request on the main looper. sendRequest raises mRunning and may show the progress dialog. fetch
 * buffers the body or captures the error. deliver posts the handler call to the UI thread, where
 * it runs at once or waits in mPending while paused. The client starts paused, so nothing reaches
 * the handler until resume is first called. The error helpers use the messages from the setters
 * and fall back to string resources.
 */
package com.MeltaRa.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends HTTP requests off the UI thread and hands the answer to its NetworkResponseHandler on the
 * UI thread. While paused, answers are held and handed over on resume. Also offers the app's
 * network error messages.
 */
public class NetworkClient {

	private static Logger LOGGER = LoggerFactory.getLogger(NetworkClient.class);

	/**
	 * Used as both the connect and the read timeout, in milliseconds; each limit applies on its
	 * own, so a slow request can fail later than 30 s.
	 */
	private static final int TIME_OUT = 30000;

	/**
	 * Both callbacks run on the main thread. Failure gets the server's reason text and HTTP
	 * status, or the exception message and -1.
	 */
	public interface NetworkResponseHandler {
		void handleNetworkFailure(String error, int statusCode);

		void handleNetworkSuccess(InputStream inputStream);
	}

	private final Context mContext;
	private final boolean mSdkMode;
	private final NetworkResponseHandler mHandler;
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> mPending = new ArrayList<Runnable>();
	/**
	 * Starts true, so answers are held until the first resume().
	 */
	private boolean mPaused = true;
	/**
	 * Requests sent whose answers have not yet been handed over; the progress dialog is hidden
	 * when this reaches zero.
	 */
	private int mRunning;
	/**
	 * Created on first use and reused for later requests.
	 */
	private ProgressDialog mProgressDialog;
	private String mSLErrorMessage;
	private String mContentRetrievalFailureMessage;
	private DialogInterface.OnDismissListener mOnDismissListener;

	public NetworkClient(Context context, NetworkResponseHandler handler) {
		this(context, false, handler);
	}

	public NetworkClient(Activity activity, boolean sdkMode, NetworkResponseHandler handler) {
		this((Context) activity, sdkMode, handler);
	}

	private NetworkClient(Context context, boolean sdkMode, NetworkResponseHandler handler) {
		mContext = context;
		mSdkMode = sdkMode;
		mHandler = handler;
	}

	/** Answers are handed over again; those that came while paused are handed over now. */
	public void resume() {
		mPaused = false;
		// Walks a copy, so a handler that calls resume or pause again does not change the list
		// being walked. Held answers in the copy still run even if one of them pauses the client.
		List<Runnable> pending = new ArrayList<Runnable>(mPending);
		mPending.clear();
		for (Runnable delivery : pending) {
			delivery.run();
		}
	}

	/** Answers that come from now on are held until resume. */
	public void pause() {
		// Only delivery is held; running requests keep going and their answers queue in mPending.
		mPaused = true;
		hideProgress();
	}

	/** GET with a progress dialog. */
	public void sendRequest(String url) {
		sendRequest(url, true);
	}

	/** GET; showProgress shows a progress dialog on the activity until the answer comes. */
	public void sendRequest(String url, boolean showProgress) {
		sendRequest(url, showProgress, "GET");
	}

	/**
	 * The method string goes straight to setRequestMethod. The counter is raised before the thread
	 * starts, so the matching decrement in deliver always follows it.
	 */
	public void sendRequest(final String url, boolean showProgress, final String method) {
		if (showProgress) {
			showProgress();
		}
		mRunning++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch(url, method);
			}
		}, "NetworkClient").start();
	}

	private void fetch(String url, String method) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIME_OUT);
			connection.setReadTimeout(TIME_OUT);
			connection.setRequestMethod(method);
			// POST opens and closes the output stream, which sends an empty body.
			if ("POST".equals(method)) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.close();
			}
			final int status = connection.getResponseCode();
			// Integer division keeps only the hundreds digit: 200 and 204 give 2 and count as
			// success, while 301 gives 3 and 404 gives 4 and go to handleNetworkFailure.
			if (status / 100 != 2) {
				final String message = connection.getResponseMessage();
				LOGGER.warn("HTTP " + status + " for " + url);
				deliver(new Runnable() {
					@Override
					public void run() {
						mHandler.handleNetworkFailure(message, status);
					}
				});
				return;
			}
			// The whole body is read into memory here because the connection is disconnected in
			// finally before the posted handler call runs.
			final byte[] body = readAll(connection.getInputStream());
			deliver(new Runnable() {
				@Override
				public void run() {
					mHandler.handleNetworkSuccess(new ByteArrayInputStream(body));
				}
			});
		} catch (final Exception e) {
			LOGGER.warn("request failed: " + url, e);
			deliver(new Runnable() {
				@Override
				public void run() {
					// String.valueOf turns a null exception message into the text "null"; -1 marks
					// that no HTTP status was obtained.
					mHandler.handleNetworkFailure(String.valueOf(e.getMessage()), -1);
				}
			});
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies the stream in 8192-byte chunks until read returns -1, and closes it even when a read
	 * throws.
	 */
	private static byte[] readAll(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Runs the handler call on the UI thread, or holds it while paused. */
	private void deliver(final Runnable call) {
		// The paused check runs on the UI thread when the post executes, not on the worker thread,
		// so a pause that happens in between still holds the answer.
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				Runnable delivery = new Runnable() {
					@Override
					public void run() {
						// With two requests out, the first answer brings the count to 1 and the
						// dialog stays; the second brings it to 0 and hides it. The count is
						// floored at zero.
						mRunning--;
						if (mRunning <= 0) {
							mRunning = 0;
							hideProgress();
						}
						// When there is no handler, the counter and dialog are still updated and
						// the answer is dropped.
						if (mHandler != null) {
							call.run();
						}
					}
				};
				if (mPaused) {
					mPending.add(delivery);
				} else {
					delivery.run();
				}
			}
		});
	}

	private void showProgress() {
		// No dialog in SDK mode, for a non-Activity context, or for an activity that is finishing.
		if (mSdkMode || !(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
			return;
		}
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getString(R.string.text_contacting));
			// Cancelling only closes the dialog; the request still completes and its answer is
			// still delivered.
			mProgressDialog.setCancelable(true);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	private void hideProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/** True when the device has a connected network (of the given context, or this client's). */
	public boolean isDeviceConnected(Context context) {
		Context ctx = context != null ? context : mContext;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		return info != null && info.isConnected();
	}

	public void setSLErrorMessage(String message) {
		mSLErrorMessage = message;
	}

	public void setContentRetrievalFailureMessage(String message) {
		mContentRetrievalFailureMessage = message;
	}

	public void setOnDialogDismissListner(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	/** The server answered with an error. */
	public void showSLServerErrorToast() {
		Toast.makeText(mContext, serverErrorMessage(), Toast.LENGTH_LONG).show();
	}

	/** No network connection. */
	public void showNetworkErrorDialog() {
		showErrorDialog(mContext.getString(R.string.msg_network_error));
	}

	/** The server answered with an error. */
	public void showSLServerErrorDialog() {
		showErrorDialog(serverErrorMessage());
	}

	/** The content could not be fetched. */
	public void showContentRetrievalFailureDialog() {
		String message = mContentRetrievalFailureMessage;
		if (message == null || message.length() == 0) {
			message = mContext.getString(R.string.msg_network_error);
		}
		showErrorDialog(message);
	}

	private String serverErrorMessage() {
		// A set, non-empty custom message wins; otherwise the response-error resource is used.
		if (mSLErrorMessage != null && mSLErrorMessage.length() > 0) {
			return mSLErrorMessage;
		}
		return mContext.getString(R.string.msg_network_error_resp);
	}

	private void showErrorDialog(String message) {
		// Skipped only for a finishing activity; a non-Activity context still shows the dialog.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		SLAlertDialog dialog = new SLAlertDialog(mContext);
		dialog.setMessage(message);
		dialog.setPositiveButton(mContext.getString(R.string.cmd_ok), null);
		// The same listener is attached to every error dialog shown after it was set.
		if (mOnDismissListener != null) {
			dialog.setOnDismissListener(mOnDismissListener);
		}
		dialog.show();
	}
}
