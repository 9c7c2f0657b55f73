/*
 * Decides whether a pending interstitial can still be shown. With "sniffandtell" true, it launches
 * the web view activity straight away. Otherwise the engagement is valid only if "expire_dtime" is
 * absent or in the future and "timestamp" plus "expiration" is later than now, all in seconds. A
 * valid engagement hands its "dismissed" handlers to State and launches the activity. An expired
 * one reports error -400 to the listener and runs the "dismissed" handlers immediately, waiting
 * for them to finish.
 */
package com.nortafen.m2m.internal.actions;

import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.M2MListenerInterface;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class DisplayInterstitialActionHandler extends ActionHandler {
    static private String TAG = DisplayInterstitialActionHandler.class.getSimpleName();

    public DisplayInterstitialActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    protected void handle2(ActionHandlerContext handlerContext) {
        String tag = TAG;
        Log.verbose(tag, "Display action handler with " + this.data.toString());
        if (this.data.optBoolean("sniffandtell")){
            M2MWebViewActivity.launch(handlerContext.getContext());
        } else {

            // May be an object or an array; createHandlers accepts either form.
            Object dismissed = this.data.opt("dismissed");

            // Missing values read as 0. With timestamp 1000 and expiration 300, now 1200 is valid
            // because 1300 > 1200, while now 1400 is expired.
            long timestamp = this.data.optLong("timestamp");
            long interval = this.data.optLong("expiration");
            long now = System.currentTimeMillis() / 1000;

            // -1 marks an absent hard expiry, in which case only the timestamp window decides.
            long expireTime = this.data.optLong("expire_dtime", -1);
            boolean valid = true;
            if (expireTime != -1) {
                valid = (expireTime > now ? true : false);
            }

            if (valid && (timestamp + interval) > now) {
                if (dismissed != null) {
                    try {
                        List<ActionHandler> actionHandlerList = Type.createHandlers(dismissed);
                        // These handlers are registered with State rather than run here.
                        State.getInstance().addActionHandlers(actionHandlerList);
                    } catch (ActionHandlerFactoryException ex) {
                        Log.error(tag, "ActionHandlerFactoryException", ex);
                    }
                }

                M2MWebViewActivity.launch(handlerContext.getContext());
            } else {
                // The listener is told synchronously here and again through the post below, with a
                // different message, so it can receive two onError calls for one expiry.
                if (M2MServiceUtil.getListenerRef() != null) {
                    WeakReference<M2MListenerInterface> listenerRef = M2MServiceUtil.getListenerRef();
                    M2MError timeout_expired_error = new M2MError(-400, "The pending engagement has expired");
                    Log.debugLogger.errorMessage("inmarket.M2M", "Error:"+ timeout_expired_error.toJson().toString());
                    M2MListenerInterface listener = listenerRef.get();
                    if (listener != null) {
                        listener.onError(timeout_expired_error.toJson());
                    }
                }
                new Handler(Looper.getMainLooper()).post((Runnable)()-> notifyListenerExpired());

                if (dismissed != null) {
                    try {
                        List<ActionHandler> actionHandlerList = Type.createHandlers(dismissed);
                        // Blocks this thread until every dismissed handler has finished.
                        ExecutorUtil.executeAndWait(handlerContext, actionHandlerList);
                    } catch (InterruptedException ignore) {
                        Log.error(tag, "InterruptedException waiting \"dismissed\" ActionHandler objects to finish", ignore);
                        // Restores the interrupt flag so that callers further up still see the
                        // interruption.
                        Thread.currentThread().interrupt();
                    } catch (ActionHandlerFactoryException ex) {
                        Log.error(tag, "ActionHandlerFactoryException", ex);

                    }
                }
            }
        }
    }
    /**
     * Does nothing when no listener reference is registered or its referent has been collected.
     */
    private static void sendExpiredError() {
  		WeakReference<M2MListenerInterface> listenerTmp = M2MServiceUtil.getListenerRef();
  		if (listenerTmp != null && listenerTmp.get() != null) {
  			M2MError timeout_expired_error = new M2MError(-400,
  					"The available engagement has expired.");
          listenerTmp.get().onError(timeout_expired_error.toJson());
  		}
  	}

      /**
       * Entry point used from the main-thread post in handle2.
       */
      static void notifyListenerExpired() {
    	  
    	    sendExpiredError();
  	}
}
