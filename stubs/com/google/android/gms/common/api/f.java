// Stand-in for Play services' GoogleApiClient (shrunk name): connects at once on the main thread, since the stand-ins run in-process.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class f {

    /** ConnectionCallbacks (shrunk name). */
    public interface b_2 {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** OnConnectionFailedListener (shrunk name). */
    public interface c_2 {
        void onConnectionFailed(com.google.android.gms.common.a_2 result);
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final List<a_2> apis;
    final List<b_2> connectionCallbacks = new ArrayList<b_2>();
    private final List<c_2> failedListeners = new ArrayList<c_2>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    public f(Context context, a_2... apis) {
        this.context = context;
        this.apis = Arrays.asList(apis);
    }

    public Context getContext() {
        return context;
    }

    /** isConnected */
    public boolean j() {
        return state == CONNECTED;
    }

    /** isConnecting */
    public boolean k() {
        return state == CONNECTING;
    }

    /** connect */
    public void e() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTING) {
                    return;
                }
                int status = com.google.android.gms.common.c_2.a().a(context);
                if (status != com.google.android.gms.common.c_2.SUCCESS) {
                    state = DISCONNECTED;
                    com.google.android.gms.common.a_2 result = new com.google.android.gms.common.a_2(status, com.google.android.gms.common.c_2.a().b(status));
                    for (c_2 listener : new ArrayList<c_2>(failedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
                state = CONNECTED;
                for (b_2 callback : new ArrayList<b_2>(connectionCallbacks)) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /** reconnect */
    public void h() {
        g();
        e();
    }

    /** disconnect */
    public void g() {
        state = DISCONNECTED;
    }

    /**
     * Adds a duplicate when the callback is already registered, and never calls onConnected for a
     * client already connected; Play services skips duplicates and calls onConnected at once when
     * connected.
     */
    public void a(b_2 callback) {
        connectionCallbacks.add(callback);
    }

    /**
     * Duplicates are added here, while Play services skips a listener that is already registered.
     */
    public void a(c_2 listener) {
        failedListeners.add(listener);
    }

    public void c(b_2 callback) {
        connectionCallbacks.remove(callback);
    }

    public void b(c_2 listener) {
        failedListeners.remove(listener);
    }
}
