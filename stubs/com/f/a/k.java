// Stand-in for the ad/consent SDK (shrunk "PushSpring") main class: consent disclosure dialog and a service that only records its settings.
package com.f.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.net.URL;

public class k {

    private static final String TAG = "PushSpring";
    private static k instance;

    private Context context;
    private String apiKey;
    private String advertisingId;
    private boolean limitAdTracking;
    private boolean enabled;
    private boolean started;

    /** Shows the disclosure with the privacy-policy link; Accept reports to the listener. */
    public static Dialog a(Activity activity, final l listener, URL privacyPolicy, String disclosure) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Privacy")
                .setMessage(disclosure + "\n\n" + privacyPolicy)
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onAcceptanceClick();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    public static synchronized k a() {
        if (instance == null) {
            instance = new k();
        }
        return instance;
    }

    public synchronized void a(Context context, String apiKey, String advertisingId, boolean limitAdTracking) {
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
        a(advertisingId, limitAdTracking);
    }

    public synchronized void a(String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    public synchronized void a(boolean enabled) {
        this.enabled = enabled;
    }

    /** Starts the service: only when set up with a key and enabled. */
    public synchronized void d() {
        started = context != null && apiKey != null && enabled;
        Log.d(TAG, "service " + (started ? "started" : "not started") + " adId=" + advertisingId
                + " limitAdTracking=" + limitAdTracking);
    }

}
