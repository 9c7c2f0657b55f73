package com.MeltaRa.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.b.a_2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Play services advertising id off the main thread and hands it to a listener on the
 * main thread.
 */
public class PlayServicesManager {

	private static Logger LOGGER = LoggerFactory.getLogger(PlayServicesManager.class);

	public interface SLPlayServicesListener {
		void onUpdatedAdvertisingId(String advertisingId, boolean isAdTrackingLtd);
	}

	private final Context mContext;
	private final SLPlayServicesListener mListener;

	public PlayServicesManager(Context context, SLPlayServicesListener listener) {
		mContext = context.getApplicationContext();
		mListener = listener;
	}

	/** Starts reading the advertising id; the listener hears of it when it is known. */
	public void requestAdvertisingId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final a_2.a_3 info = a_2.a(mContext);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							mListener.onUpdatedAdvertisingId(info.a(), info.b());
						}
					});
				} catch (Exception e) {
					LOGGER.warn("advertising id not available", e);
				}
			}
		}, "PlayServicesManager").start();
	}
}
