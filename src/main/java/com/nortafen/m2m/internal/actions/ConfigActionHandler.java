/*
 * Applies a server config payload to the persisted M2MSvcConfig: the server time offset, debug
 * logging and the interstitial URL, and then saves it. When the resulting URL differs from the
 * stored one, it reloads the shared M2MWebView on the main thread. The listener removes itself and
 * resets the view when the load finishes or fails.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.M2MWebView;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONObject;

public class ConfigActionHandler extends ActionHandler {
    static private String TAG = "inmarket." + ConfigActionHandler.class.getSimpleName();
    private M2MWebView webView = null;
    /**
     * Kept from handle2 so that loadWebView, which runs later on the main thread, can reach the
     * web view singleton.
     */
    private Context context = null;

    public ConfigActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    protected void handle2(ActionHandlerContext handlerContext){
        boolean reloadWebView = false;
        context = handlerContext.getContext();

        M2MSvcConfig svcConfig = M2MSvcConfig.load(handlerContext.getContext());

        // A missing "server_offset" yields 0, so every config without it sets the offset back to
        // zero.
        int serverOffsetInSeconds = data.optInt("server_offset", 0);
        svcConfig.setServerTimeOffset((long) serverOffsetInSeconds);

        // -1 means leave the setting unchanged; any positive value enables logging and 0 or other
        // negatives disable it, so 2 gives true and 0 gives false.
        int debugInt = data.optInt("debug_log", -1);
        if(debugInt != -1) {
            svcConfig.setEnableDebugLog(debugInt > 0);
        }

        String baseAdUrl = svcConfig.getAdUrl();
        String defaultUrl = baseAdUrl;
        // Without "interstitial_url" the stored URL is kept, but it still passes through the
        // suffix step below.
        baseAdUrl = data.optString("interstitial_url", baseAdUrl);

        // Adds the query pair once, choosing "&" or "?". For example, "base" becomes
        // "base?os_type=android&relsno=253" and "base?k=1" becomes
        // "base?k=1&os_type=android&relsno=253".
        if(baseAdUrl.contains("os_type=android&relsno=253")){
            // The URL already carries the parameters.
        } else if(baseAdUrl.contains("?")){
            baseAdUrl += "&os_type=android&relsno=253";
        } else {
            baseAdUrl += "?os_type=android&relsno=253";
        }

        // The comparison ignores case. Since the suffix is added even when no new URL arrives, a
        // stored URL lacking it is rewritten once and triggers a reload.
        if( !baseAdUrl.equalsIgnoreCase(defaultUrl) ) {
            Log.debug(TAG, "engagement :  " + baseAdUrl + " != ad url " + svcConfig.getAdUrl());
            reloadWebView = true;
            svcConfig.setAdUrl(baseAdUrl);
        } else {
            Log.debug(TAG, "engagement :  " + baseAdUrl + " = ad url " + svcConfig.getAdUrl());
        }

        // Saving happens before the reload is posted, so the web view load can read the new URL.
        svcConfig.save(handlerContext.getContext());
        if ( reloadWebView ) {
            new Handler(Looper.getMainLooper()).post((Runnable)() -> loadWebView());
        }
    }

    final void loadWebView() {
        M2MWebView.getInstance(context).load(new GenericM2MWebViewClientListener() {
                @Override
                public void loadFinished(M2MWebView wv) {
                    // The listener unregisters itself in both callbacks, so each load notifies it
                    // at most once.
                    wv.getWebViewClient().removeListener(this);
                    wv.reset((Runnable) null);

                }

                @Override
                public void onError(M2MError error, M2MWebView wv) {
                    Log.debugLogger.errorMessage("inmarket.M2M", "Error:"+ error.toJson().toString());

                    wv.getWebViewClient().removeListener(this);
                    wv.reset((Runnable) null);
                }
            }
       );

    }
}
