/*
 * Hands out two independent request id sequences, one for general requests and one for location
 * requests, each guarded by the class lock.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import com.nortafen.m2m.internal.State;

public class RequestID {
	/**
	 * A value of -1 means not yet loaded. The first call returns the stored value, default 1,
	 * without incrementing it. Later calls count up until a value above 999999 wraps back to 1.
	 */
	private static int requestIdCounter = -1;
	private static int locationRequestIdCounter = -1;

	public synchronized static int nextRequestId() {
		if (requestIdCounter < 0) {
			requestIdCounter = loadCounter("request_id");
		} else {
			if (requestIdCounter > 999999){
				requestIdCounter = 1;
			}
			else{
				requestIdCounter++;
			}
		}
		return requestIdCounter;
	}

	public synchronized static int nextLocationRequestId() {
		if (locationRequestIdCounter < 0) {
			locationRequestIdCounter = loadCounter("location_request_id");
		} else {
			if (locationRequestIdCounter > 999999){
				locationRequestIdCounter = 1;
			}
			else{
				locationRequestIdCounter++;
			}
		}
		return locationRequestIdCounter;
	}

	private static int loadCounter(String id) {
		Context context = State.getInstance().getContext();
		if (context != null) {
			// Reads from the inmarket.geofencing preferences. With no context or no stored key,
			// the sequence starts at 1.
			return context.getSharedPreferences("inmarket.geofencing", Context.MODE_PRIVATE).getInt(id, 1);
		} else {
		return 1;
		}
	}
}
