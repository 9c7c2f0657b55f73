/*
 * Launches the payload's "url" as an external activity from the main thread, after its "{key}"
 * placeholders have been filled from the context. Parsing and intent setup follow
 * AdDeepLinkActionHandler, but the task flags differ. There is no canExecute override, so the
 * default always allows it.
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
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.log.Log;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class PublisherLinkActionHandler extends ActionHandler {
    private static String TAG = PublisherLinkActionHandler.class.getCanonicalName();

    public PublisherLinkActionHandler(JSONObject data) {
        super(data);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void handle2(final ActionHandlerContext handlerContext) {
        State instance = State.getInstance();
        // A null default makes a missing "url" yield null, which replacePlaceholders passes
        // through, so nothing is launched.
        final String url = handlerContext.replacePlaceholders(this.data.optString("url", null));
        if(url != null) {
            // Runs on the executor, then posts the launch to the main looper so startActivity runs
            // on the main thread.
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
                                     i = Intent.parseUri(url, 0);
                                 }catch(URISyntaxException e) {
                                     Log.warn(TAG, "Unable to parse url " + url, e);
                                     i = null;
                                 }
                                 if (i == null) {
                                     i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                 }
                                 i.addCategory(Intent.CATEGORY_BROWSABLE);
                                 i.setComponent(null);
                                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                     i.setSelector(null);
                                 }
                                 // CLEAR_TASK takes effect only together with NEW_TASK and clears
                                 // the target's existing task before the activity starts.
                                 if( M2mConstants.hasHoneycombMr1) {
                                     i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                             Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                 }else{
                                     // Without the flag from M2mConstants, only NEW_TASK is set,
                                     // which is enough to start from a non-Activity context.
                                     i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                 }
                                 context.startActivity(i);
                             } catch (ActivityNotFoundException e) {
                                 Log.warn(TAG, "PublisherLinkActionHandler::handle() - Unable to find activity for publisher link " + url, e);
                             }
                         }
                     });
                }
            });
        }
    }
}
