package com.nortafen.m2m.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.moat.analytics.mobile.ine.MoatFactory;
import com.moat.analytics.mobile.ine.WebAdTracker;

import java.util.concurrent.atomic.AtomicBoolean;

public class M2MWebView extends WebView {

    /**
     * Lifecycle of the page: M2MWebViewClient moves it to INITIALIZING, SETUPCOMPLETE,
     * PRELOADCOMPLETE, SHOWING and CLEAN, while preload2 sets PRELOADING directly.
     */
    public static enum State {INITIALIZING, SETUPCOMPLETE, PRELOADING, PRELOADCOMPLETE, READYTOSHOW, SHOWING, CLEAN, FAILURE, UNDEFINED}
    private static String logTag = "inmarket."+M2MWebView.class.getSimpleName();
    private static M2MWebView instance;
    private WebAdTracker adTracker;
    private Context context;
    private M2MWebViewClient webViewClient;
    /**
     * Argument text passed to the page's preload(); it is cleared after the page reports
     * didFinishShow, and by reset.
     */
    public String payload = null;
    private State state = State.UNDEFINED;
    /**
     * Set while a preload call is outstanding so repeated preload2 calls do nothing; cleared by
     * load and whenever the state becomes SETUPCOMPLETE.
     */
    public boolean preloadRequested = false;

    private M2MWebView(Context context) {
        super(context);
        this.context = context;
        // Exposes an M2MJsInterface to page scripts under the global name M2MWebView.
        addJavascriptInterface(new M2MJsInterface(this), "M2MWebView");
    }

    /**
     * A repeated transition to the same state is ignored, so the log shows only real changes;
     * reaching SETUPCOMPLETE, which happens on every finished page load, lets preload2 run again.
     */
    public void setState(State state) {
        if (this.state == state)
            return;
        Log.verbose(logTag, "setState from "+
                this.state+ " to " +
                state);
        this.state = state;
        if (state == State.SETUPCOMPLETE)
            preloadRequested = false;
    }

    public State getState() {
        return state;
    }

    public static synchronized M2MWebView getInstance(Context context) {
        // Builds the shared view lazily: hidden, transparent, filling its parent, with JavaScript,
        // DOM storage and script-opened windows enabled.
        if (instance == null) {
            M2MWebView webView = new M2MWebView(context);
            instance = webView;
            instance.setVisibility(View.GONE);
            instance.setBackgroundColor(Color.TRANSPARENT);
            instance.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            instance.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            instance.getSettings().setJavaScriptEnabled(true);
            instance.getSettings().setDomStorageEnabled(true);

            instance.setWebChromeClient(new WebChromeClient() {

                private String logTag = "inmarket.M2MWebChromeClient";

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.debug(logTag, "console: " + consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId() );
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress)
                {
                    Log.debug(logTag, "url "+view.getUrl()+", current progress: " + newProgress + "%");
                }

                // Serves window.open from the page by creating a child WebView inside this one and
                // handing it back through the transport message, so the new window loads there.
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    Log.debug(logTag, "spawning new webview");
                    WebView newView = new WebView(context);
                    view.addView(newView);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newView);
                    resultMsg.sendToTarget();

                    return true;
                }
            });
            instance.setWebViewClient(new M2MWebViewClient(instance));
            // Starts with the last stored message so a preload can begin without a new payload;
            // the fully qualified name separates that State class from the nested enum.
            instance.payload = com.nortafen.m2m.internal.State.getInstance().getLastMessage();

            // Lays the detached view out at the display size, for example 1080 by 1920 pixels, so
            // the page has real dimensions while still hidden.
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            instance.layout(0, 0, (int) size.x, (int) size.y);


            // The tracker is created only when the config enables Moat; startAdTracking and
            // stopAdTracking check the same flag again.
            if (M2MSvcConfig.load(context).isMoatEnabled())
                instance.adTracker = MoatFactory.create().createWebAdTracker(webView);

            Log.verbose(logTag, "returning a new M2MWebView " + webView + " for impression ");

        }
        return instance;
    }

    /**
     * Destroys the current view and at once builds a fresh one from the stored context; because
     * the new view is UNDEFINED, load(null) starts fetching the ad URL again.
     */
    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.destroy();
            instance = null;
            M2MWebView webView = M2MWebView.getInstance(com.nortafen.m2m.internal.State.getInstance().getContext());
            webView.load(null);
        }
    }

    public static synchronized void startAdTracking() {
        if (instance != null && instance.adTracker != null && M2MSvcConfig.load(instance.getContext()).isMoatEnabled())
            instance.adTracker.startTracking();
    }

    public static synchronized void stopAdTracking() {
        if (instance != null && instance.adTracker != null && M2MSvcConfig.load(instance.getContext()).isMoatEnabled())
            instance.adTracker.stopTracking();
    }

    public void setWebViewClient(M2MWebViewClient client) {
        webViewClient = client;
        super.setWebViewClient(client);
    }

    @Override
    public M2MWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public String getPayload() {
        return payload;
    }

    public void runJavascript(String javascriptCall) {
        Log.debug(logTag, "javascriptWrapper input:"+javascriptCall);
        // The call text runs as a javascript: URL, so it must be a complete expression such as
        // preload({...}).
        loadUrl("javascript:" + javascriptCall);
    }

    /**
     * Registers the listener through a main-thread post, so it is already in the list when a
     * loadFinished callback posted afterwards runs. An UNDEFINED or CLEAN page is fetched from the
     * configured ad URL. In SETUPCOMPLETE, onPageFinished will not fire again, so loadFinished is
     * sent directly. In any other state, nothing is triggered.
     */
    public void load(M2MWebViewClientListener listener) {
        preloadRequested = false;

        // Prepare the m2mWebView for preload
        if (listener != null)
            webViewClient.addListener(listener);

        // If the webpage hasn't been loaded into this WebView
        if ((state == State.UNDEFINED || state == State.CLEAN) && context != null) {
            M2MSvcConfig config = M2MSvcConfig.load(context);
            if (config != null)
                loadUrl(config.getAdUrl());
        }
        // Otherwise, if the page is already set up, tell the listeners it has finished loading
        else if (state == State.SETUPCOMPLETE)
            webViewClient.notifyLoadFinished();
    }

    /**
     * Skipped while a preload is requested, running or done, or while showing. If neither the
     * field nor the stored last message holds a payload, nothing changes. For a payload of
     * {"id":7}, the page runs preload({"id":7}).
     */
    public void preload2() {
        if (preloadRequested || state == State.SHOWING || state == State.PRELOADING || state == State.PRELOADCOMPLETE) // If we are already in the process of preloading, showing, or if we're done preloading, don't bother
            return;

        if (payload == null)
            payload = com.nortafen.m2m.internal.State.getInstance().getLastMessage();
        if (payload != null) {
            preloadRequested = true;
            state = State.PRELOADING;
            runJavascript("preload("+payload+")");
        }
    }

    /**
     * Only a PRELOADCOMPLETE page is unloaded. onComplete runs after the page reports
     * didFinishUnload or an error, or after 3000 ms if neither arrives. The shared flag lets only
     * the first of these run it.
     */
    public void reset(final Runnable onComplete) {
        Log.debug(logTag, "State before Reset:"+state.toString());
        if (state == State.PRELOADCOMPLETE) {
            final AtomicBoolean resetDone = new AtomicBoolean(false); // Ensures onComplete runs only once
            final GenericM2MWebViewClientListener resetListener = new GenericM2MWebViewClientListener() {
                @Override
                public void removeM2MWebViewActivity(M2MWebView webView) {
                    if (resetDone.getAndSet(true)) return;
                    webView.getWebViewClient().removeListener(this);
                    if (onComplete != null)
                        onComplete.run();
                }
                @Override
                public void onError(M2MError error, M2MWebView webView) {
                    if (resetDone.getAndSet(true)) return;
                    webView.getWebViewClient().removeListener(this);
                    if (onComplete != null)
                        onComplete.run();
                }
            };
            getWebViewClient().addListener(resetListener);
            unload2();
            // Clearing the payload makes the next preload2 reread the stored last message.
            payload = null;
            // Finish the reset after 3 seconds in case the unload callback never arrives
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (resetDone.getAndSet(true)) return;
                getWebViewClient().removeListener(resetListener);
                if (onComplete != null)
                    onComplete.run();
            }, 3000);
        } else { // Nothing preloaded, so there is nothing to unload
            if (onComplete != null)
                onComplete.run();
        }
    }

    public void prepareToShow2() {
        runJavascript("prepareToShow()");
    }

    /**
     * Asks the page to unload. The temporary listener only removes itself, either on
     * didFinishUnload or through the 3000 ms fallback, whichever comes first.
     */
    public void unload2() {
        final AtomicBoolean unloaded = new AtomicBoolean(false); // Ensures the listener is removed only once
        GenericM2MWebViewClientListener listener = new GenericM2MWebViewClientListener() {

            @Override
            public void removeM2MWebViewActivity(M2MWebView webView) {
                if (unloaded.get()) return;
                unloaded.set(true);
                // Removes the listener through the static instance rather than the webView
                // argument, so it acts on whatever view is current at that moment.
                M2MWebView.instance.webViewClient.removeListener(this);
            }
        };
        webViewClient.addListener(listener);

        runJavascript("unload()");

        // Remove the listener after 3 seconds in case the unload callback never arrives
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> removeListenerOnce(unloaded, listener), 3000);
    }

    static void removeListenerOnce(AtomicBoolean unloaded, M2MWebViewClientListener listener) {
        if (unloaded.get()) return;
        unloaded.set(true);
        M2MWebView.instance.webViewClient.removeListener(listener);
    }
}
