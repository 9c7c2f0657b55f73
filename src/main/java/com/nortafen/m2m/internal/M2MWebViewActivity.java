/*
 * Hosts the one shared M2MWebView full screen and moves it through its states as the web client
 * reports events. launch and andFin can be called from any thread: they post Launch or Finish to
 * the main looper, which start the activity or finish the instance held in the weak static
 * current. onCreate takes the web view from any former parent, registers as its listener and
 * resumes from the view's current state. onDestroy unregisters, hides the view and posts
 * ReleaseWebView, which detaches and unloads it only when no newer instance has taken over.
 */
package com.nortafen.m2m.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;

import java.lang.ref.WeakReference;

/**
 * Shows the interstitial: hosts the M2MWebView singleton full screen and follows the web app's
 * m2m:// events (preloaded, shown, hide/unload, links). Its posted Runnables are the nested
 * Launch, Finish and ReleaseWebView classes.
 */
public class M2MWebViewActivity extends Activity implements M2MWebViewClientListener {
    private static final String TAG = "inmarket." + M2MWebViewActivity.class.getSimpleName();

    /**
     * Weak so that the static field does not keep a finished activity alive. onCreate sets it, and
     * onDestroy clears it only while it still points at that instance.
     */
    private static WeakReference<M2MWebViewActivity> current = new WeakReference<M2MWebViewActivity>(null);

    private M2MWebView webView;

    public static void launch(Context context) {
        // Passing the application context means the posted Launch holds no short-lived caller
        // context. Posting to the main looper lets callers on any thread start the activity.
        new Handler(Looper.getMainLooper()).post(Launch.create(context.getApplicationContext()));
    }

    /**
     * Closes the interstitial, if one is showing.
     */
    public static void andFin(Context context) {
        new Handler(Looper.getMainLooper()).post(Finish.create(context));
    }

    static void open(Context context) {
        Intent intent = new Intent(context, M2MWebViewActivity.class);
        // NEW_TASK lets the activity start from the application context that launch passes in.
        // SINGLE_TOP reuses an instance already on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    static void finishCurrent(Context context) {
        M2MWebViewActivity activity = current.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    void releaseWebView() {
        // If a newer instance's onCreate has replaced current by the time this posted release
        // runs, that instance now owns the web view, so it must not be detached or unloaded here.
        if (current.get() != null) {
            return;
        }
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
        // Only a web view still in SHOWING is unloaded; a view in any other state is only
        // detached.
        if (webView.getState() == M2MWebView.State.SHOWING) {
            webView.unload2();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = new WeakReference<M2MWebViewActivity>(this);
        webView = M2MWebView.getInstance(getApplicationContext());
        // The singleton can still be attached to an earlier instance's layout. A View can have
        // only one parent, so addView below would throw if the view were not removed first.
        ViewGroup oldParent = (ViewGroup) webView.getParent();
        if (oldParent != null) {
            oldParent.removeView(webView);
        }
        FrameLayout root = new FrameLayout(this);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        webView.getWebViewClient().addListener(this);

        M2MWebView.State state = webView.getState();
        Log.verbose(TAG, "onCreate with web view state " + state);
        // Resumes from the state the shared web view is in. PRELOADCOMPLETE or READYTOSHOW goes
        // straight to prepareToShow2, SETUPCOMPLETE to preload2, and UNDEFINED or CLEAN to
        // load(null). Any other state waits for the listener events below.
        if (state == M2MWebView.State.PRELOADCOMPLETE || state == M2MWebView.State.READYTOSHOW) {
            webView.prepareToShow2();
        } else if (state == M2MWebView.State.SETUPCOMPLETE) {
            webView.preload2();
        } else if (state == M2MWebView.State.UNDEFINED || state == M2MWebView.State.CLEAN) {
            webView.load(null);
        }
    }

    @Override
    protected void onDestroy() {
        webView.getWebViewClient().removeListener(this);
        // Left GONE so that the next instance shows the view only when the web app's show event
        // makes it VISIBLE again.
        webView.setVisibility(View.GONE);
        if (current.get() == this) {
            current.clear();
        }
        // Posted rather than run now, so the release happens after onDestroy returns. By then a
        // new instance may have claimed the web view, which releaseWebView checks through current.
        new Handler(Looper.getMainLooper()).post(ReleaseWebView.create(this));
        super.onDestroy();
    }

    @Override
    public void onPageLoadFinished(M2MWebView m2MWebView) {
    }

    @Override
    public void loadFinished(M2MWebView m2MWebView) {
        // Each step's completion starts the next: loadFinished leads to preload2, preloadCompleted
        // to prepareToShow2, and show makes the view visible.
        m2MWebView.preload2();
    }

    @Override
    public void preloadCompleted(M2MWebView m2MWebView) {
        m2MWebView.prepareToShow2();
    }

    @Override
    public void show(M2MWebView m2MWebView) {
        m2MWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void beginUnload(M2MWebView m2MWebView) {
        m2MWebView.unload2();
    }

    @Override
    public void removeM2MWebViewActivity(M2MWebView m2MWebView) {
        finish();
    }

    @Override
    public void fireIntent(M2MWebView m2MWebView, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            // The interstitial closes only when startActivity did not throw and the intent carries
            // a true dismiss_on_success extra. When no activity matches, the error is logged and
            // the interstitial stays open.
            if (intent.getBooleanExtra("dismiss_on_success", false)) {
                finish();
            }
        } catch (ActivityNotFoundException e) {
            Log.error(TAG, "No activity for " + intent, e);
        }
    }

    @Override
    public void willSendRequestWithUrl(M2MWebView m2MWebView, String url) {
        // A URL the web app is about to request is opened as an ACTION_VIEW intent through
        // fireIntent, so it gets the same flag and failure handling.
        fireIntent(m2MWebView, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void showPendingAd(M2MWebView m2MWebView) {
    }

    @Override
    public void rangeBeacons(M2MWebView m2MWebView) {
        IBeaconConsumerService.start(getApplicationContext());
    }

    @Override
    public void onError(M2MError error, M2MWebView m2MWebView) {
        // Any error the web view reports ends the interstitial, after the error's JSON form is
        // logged.
        Log.errorMessage(TAG, "Interstitial error " + error.toJson());
        finish();
    }

    private static final class Launch implements Runnable {
        private final Context context;

        private Launch(Context context) {
            this.context = context;
        }

        public static Runnable create(Context context) {
            return new Launch(context);
        }

        @Override
        public void run() {
            M2MWebViewActivity.open(this.context);
        }
    }

    private static final class Finish implements Runnable {
        private final Context context;

        private Finish(Context context) {
            this.context = context;
        }

        public static Runnable create(Context context) {
            return new Finish(context);
        }

        @Override
        public void run() {
            M2MWebViewActivity.finishCurrent(this.context);
        }
    }

    private static final class ReleaseWebView implements Runnable {
        private final M2MWebViewActivity activity;

        private ReleaseWebView(M2MWebViewActivity m2MWebViewActivity) {
            this.activity = m2MWebViewActivity;
        }

        public static Runnable create(M2MWebViewActivity m2MWebViewActivity) {
            return new ReleaseWebView(m2MWebViewActivity);
        }

        @Override
        public void run() {
            this.activity.releaseWebView();
        }
    }
}
