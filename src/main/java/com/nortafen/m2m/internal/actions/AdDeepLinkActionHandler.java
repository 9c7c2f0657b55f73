/*
 * Opens the payload's "url" as an external activity, launched from the main thread. The URL is
 * parsed as an intent URI, or becomes a plain ACTION_VIEW intent if parsing fails. Any explicit
 * component and selector are cleared and the browsable category is added, so the system resolves
 * the target from the intent's data and action. canExecute refuses while the shared M2MWebView
 * reports SHOWING.
 */
package com.nortafen.m2m.internal.actions;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.M2MWebView;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.log.Log;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class AdDeepLinkActionHandler extends ActionHandler {
    private static String TAG = AdDeepLinkActionHandler.class.getCanonicalName();

    public AdDeepLinkActionHandler(JSONObject data) {
        super(data);
    }

    /**
     * Returns an empty string when "url" is absent, which handle2 treats as nothing to do.
     */
    public String getUrl() {
        return data.optString("url");
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void handle2(final ActionHandlerContext handlerContext){
        final String url = getUrl();
        if (url.length() > 0) {
            // First hops to the executor, then posts to the main looper, so startActivity always
            // runs on the main thread while handle2 returns at once.
            ExecutorUtil.execute(new Runnable() {
                @Override
                public void run() {
                    final Context context = handlerContext.getContext();
                    Handler uiThreadHandler = new Handler(Looper.getMainLooper());
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent i;
                                try {
                                    // Flags 0 means both "intent:" style strings and ordinary URIs
                                    // are accepted; a syntax error falls back to ACTION_VIEW on
                                    // the raw URL.
                                    i = Intent.parseUri(url, 0);
                                }catch(URISyntaxException e) {
                                    Log.warn(TAG, "Unable to parse url " + url, e);
                                    i = null;
                                }

                                if (i == null) {
                                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                }
                                // BROWSABLE limits resolution to activities that declare that
                                // category, and the null component stops the URL from naming a
                                // specific class.
                                i.addCategory(Intent.CATEGORY_BROWSABLE);
                                i.setComponent(null);
                                // setSelector exists only from API 15, hence the version guard.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    i.setSelector(null);
                                }

                                // Both branches add CLEAR_TOP, NEW_TASK and SINGLE_TOP; NEW_TASK
                                // is what lets startActivity work from a non-Activity context.
                                if( M2mConstants.hasHoneycombMr1 ) {
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                }else{
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                }
                                // Only ActivityNotFoundException is caught; it is logged and the
                                // link is dropped.
                                context.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                Log.warn(TAG, "AdDeepLinkActionHandler::handle() - Unable to find activity for deeplink " + url, e);
                            }
                        }
                    });
                }
            });
           }
    }

    /**
     * Blocks the deeplink while an ad is on screen, judged by the singleton web view's state for
     * this context.
     */
    @Override
    public boolean canExecute(ActionHandlerContext context) {
        // if an ad is being displayed, return false
        return M2MWebView.getInstance(context.getContext()).getState() != M2MWebView.State.SHOWING;
    }
}
