// Stand-in for the Flurry analytics agent: counts sessions and writes logged events to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static int sessions;
    private static String userId;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions++;
        Log.d(TAG, "session start (" + sessions + " open) key=" + apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        if (sessions > 0) {
            sessions--;
        }
        Log.d(TAG, "session end (" + sessions + " open)");
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    /**
     * Here events are only written to the log; the Flurry agent sends logged events to its
     * analytics service.
     */
    public static void logEvent(String eventName, Map<String, String> parameters) {
        String entry = parameters == null || parameters.isEmpty() ? eventName : eventName + " " + parameters;
        Log.d(TAG, "event " + entry + (userId != null ? " user=" + userId : ""));
    }

}
