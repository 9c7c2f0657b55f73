/*
 * Turns a queued-interstitial payload into a display that runs now or later. It may reset the
 * sniff-and-tell survey state, then copies the payload, tags the copy as a display-interstitial
 * action with a timestamp in epoch seconds, and continues on the main looper. There it resets and
 * loads the shared M2MWebView, tells the listener an engagement arrived, and builds a
 * DisplayInterstitialActionHandler from the copy. If sleep is enabled and the app is in the
 * foreground, that handler runs once the web view reaches SETUPCOMPLETE, and otherwise it is
 * handed to State to keep.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.M2MListenerInterface;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.M2MWebView;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.SniffAndTellConfig;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class QueueInterstitialActionHandler extends ActionHandler {

    private static String logTag = "inmarket." + QueueInterstitialActionHandler.class.getSimpleName();
    /**
     * Kept so that executeDisplayHandler, which may run later from a load callback, can still
     * check foreground state.
     */
    private ActionHandlerContext handlerContext;
    /**
     * Only the foreground loadFinished callback sets this true, after preload2; queueOrDisplay
     * reads it to decide whether the display can run now.
     */
    public boolean webViewLoaded;
    /**
     * Captured on the calling thread in handle2 and read later by the web view listener callbacks
     * on the main thread.
     */
    private WeakReference<M2MListenerInterface> listenerRef = null;
    private M2MWebView webView = null;
    /**
     * Set when the display must wait for the web view; the foreground loadFinished callback checks
     * it and runs the display then.
     */
    private boolean displayPending = false;
    /**
     * Guards executeDisplayHandler so the display handler is submitted at most once per instance,
     * whether it is reached from queueOrDisplay or from loadFinished.
     */
    private boolean displayExecuted = false;
    /**
     * Cleared once handed to State for queueing, so after that this instance holds it only in the
     * foreground path.
     */
    public DisplayInterstitialActionHandler displayHandler;

    public QueueInterstitialActionHandler(JSONObject data) {
        super(data);
        webViewLoaded = false;
    }

    @Override
    protected void handle2(ActionHandlerContext context) {

        this.handlerContext = context;
        // Cleared at the start of each call, so only a loadFinished from this call's load can set
        // it true again.
        webViewLoaded = false;

        // Store off the listener reference before posting to the main thread
        listenerRef = M2MServiceUtil.getListenerRef();

        try {

            // Payloads without the key default to false and skip the survey reset entirely.
            if (data.optBoolean("sniffandtell", false)) {
                // Reset sleep count
                State.getInstance().resetSleepCount();
                Config m2mConfig = Config.getInstance(handlerContext.getContext());

                // Configure SAT info
                SniffAndTellConfig satConfig = m2mConfig.getSniffAndTellConfig();
                // Clearing the survey id and zeroing the timestamp drops any survey already in
                // progress before the new range time is stored.
                satConfig.setSurveyId((String) null);
                satConfig.setTimestamp(0);

                // Falls back to 1 when the key is missing.
                long minutesBeforeRange =
                        Long.valueOf(data.optLong("range_time_before_survey", 1));
                satConfig.setRangeTimeBeforeSurvey(minutesBeforeRange);

                // Save SAT info
                m2mConfig.save();
            }


            // data is the incoming json payload
            // add type to the json (this will be used later)
            JSONObject dataToSave = new JSONObject(data.toString());
            // The type goes on the copy, so createHandler later builds a display handler from it
            // while data itself stays untouched.
            dataToSave.put("type", ActionHandler.Type.DISPLAY_INTERSTITIAL.jsonName);


            // add timestamp to json
            // The time tag is in epoch seconds
            dataToSave.put("timestamp", System.currentTimeMillis() / 1000);

            // The payload the web view hands to the page's preload().
            State.getInstance().setLastMessage(data.toString());


            // Taken out into a final local so the posted lambda can capture it.
            final Context interstitialContext = handlerContext.getContext();

            // Continue on the main thread
            Looper looper = Looper.getMainLooper();
            Handler handler = new Handler(looper);
            // Nothing after this line waits for the post, so handle2 returns before the web view
            // is touched.
            handler.post(() -> loadWebView(interstitialContext, dataToSave, context));

        } catch (Exception e) {
            // This try covers only the steps up to the post; anything thrown later inside
            // loadWebView runs on the main thread outside it.
            Log.error(logTag, "Exception", e);
        }
    }

    /**
     * Runs on the main thread; queueOrDisplay is called only from the reset callback, so loading
     * always follows the reset.
     */
    final void loadWebView(Context interstitialContext, JSONObject dataToSave, ActionHandlerContext handlerContext) {
        webView = M2MWebView.getInstance(interstitialContext);

        // Reset the shared web view, then queue or display once it is ready
        webView.reset(() -> queueOrDisplay(interstitialContext, dataToSave, handlerContext));
    }

    /**
     * Fetches the shared instance again rather than relying on the field set in loadWebView.
     */
    final void queueOrDisplay(Context interstitialContext, JSONObject dataToSave, ActionHandlerContext handlerContext) {
        webView = M2MWebView.getInstance(interstitialContext);
        Log.v(logTag, "Queue interstital Webview State " + webView.getState().name());
        Log.debugLogger.info("inmarket.M2M", "Webview State " + webView.getState().name());
        // Foreground picks the listener: that one records the load, runs a pending display and
        // reports dismissal, while the background one only preloads.
        if (State.getInstance().isForeground(interstitialContext)) {
            webView.load(new GenericM2MWebViewClientListener() {
                @Override
                public void loadFinished(M2MWebView webView) {
                    Log.v(logTag, "Call loadFinished from Queue Interstitial");
                    Log.debugLogger.info("inmarket.M2M",
                            "loadFinished:Queue " + QueueInterstitialActionHandler.this.webView.getState().name());
                    // Removing itself first makes this listener react to one load only.
                    webView.getWebViewClient().removeListener(this);
                    // Any other state leaves webViewLoaded false, so a pending display keeps
                    // waiting.
                    if (webView.getState() == M2MWebView.State.SETUPCOMPLETE) {
                        webView.preload2();
                        webViewLoaded = true;
                        // executeDisplayHandler checks foreground state again, so the display is
                        // dropped if the app left the foreground during the load.
                        if (displayPending) {
                            Log.v(logTag, "Execute display handler on load finished");
                            executeDisplayHandler();
                        }
                    }
                }

                @Override
                public void removeM2MWebViewActivity(M2MWebView webView) {
                    Log.v(logTag, "removeM2MWebViewActivity called ");

                    // The listener is held weakly and may already be gone, so both the reference
                    // and its target are checked.
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().engagementDismissed();
                    }
                }

                @Override
                public void onError(M2MError m2MError, M2MWebView webView) {
                    Log.debugLogger.errorMessage("inmarket.M2M", "Error:" + m2MError.toJson().toString());
                    webView.getWebViewClient().removeListener(this);

                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onError(m2MError.toJson());
                    }
                }
            });
        } else {
            // The app is not in the foreground: only finish loading the web view
            webView.load(new GenericM2MWebViewClientListener() {
                @Override
                public void loadFinished(M2MWebView webView) {
                    // This listener never sets webViewLoaded and never runs the display; a handler
                    // queued in State is left for other code.
                    webView.getWebViewClient().removeListener(this);
                    if (webView.getState() == M2MWebView.State.SETUPCOMPLETE) {
                        webView.preload2();
                    }
                }

                @Override
                public void onError(M2MError m2MError, M2MWebView webView) {
                    Log.debugLogger.errorMessage("inmarket.M2M", "Error:" + m2MError.toJson().toString());
                    webView.getWebViewClient().removeListener(this);

                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onError(m2MError.toJson());
                    }
                }
            });
        }

        // Posted, so the listener hears engagementReceived after queueOrDisplay returns, whatever
        // the load outcome.
        new Handler(Looper.getMainLooper()).post(() -> notifyEngagementReceived());


        try {
            // Build the display interstitial handler from the saved payload
            displayHandler = (DisplayInterstitialActionHandler) ActionHandler.Type.createHandler(dataToSave);


            // Both conditions are needed to display now; either one false queues the handler in
            // State instead.
            if (State.getInstance().isSleepEnabled()
                    && State.getInstance().isForeground(interstitialContext)) {

                Log.v(logTag, "Executing display handler, webViewLoaded:" + String.valueOf(webViewLoaded));
                // Execute display
                displayHandler.setContext(handlerContext);

                Log.debugLogger.info("inmarket.M2M", "webViewLoaded State " + webViewLoaded);
                // The state check covers a web view already set up whose listener has not set
                // webViewLoaded.
                if (webViewLoaded || webView.getState() == M2MWebView.State.SETUPCOMPLETE) {
                    // Execute directly
                    executeDisplayHandler();
                } else {
                    // Have to wait so we will queue with webview
                    displayPending = true;
                }
            } else {
                // Background or sleep disabled: State keeps the handler and this instance drops
                // its reference.
                Log.v(logTag, "Queueing display handler");
                // Queue display interstitial
                State.getInstance().setInterstitialHandler(displayHandler);
                displayHandler = null;
            }

        } catch (ActionHandlerFactoryException e) {
            // A factory failure is only printed, so nothing is shown or queued for this payload.
            e.printStackTrace();
        }
    }

    /**
     * Static and reads the current listener reference, not the one stored in handle2.
     */
    static void notifyEngagementReceived() {
        WeakReference<M2MListenerInterface> listenerRef = M2MServiceUtil.getListenerRef();
        if ((listenerRef != null) && (listenerRef.get() != null)) {
            listenerRef.get().engagementReceived();
        }
    }

    /**
     * Synchronized together with the displayExecuted flag, so two callers cannot both submit the
     * handler.
     */
    private synchronized void executeDisplayHandler() {

        boolean isForeground = State.getInstance().isForeground(handlerContext.getContext());
        Log.e(logTag, "ExecutiionHandler " + String.valueOf(isForeground));
        // Foreground is checked again here because it may have changed since queueOrDisplay
        // decided to display.
        if (!displayExecuted && State.getInstance().isForeground(handlerContext.getContext())) {
            ExecutorUtil.execute(displayHandler);
            displayExecuted = true;
        } else {
            Log.e(logTag, "Display Interstitial not executed");
        }
    }
}
