/*
 * Shows a local notification built from the payload's "message", but only while the app is not in
 * the foreground. The title is a truncated prefix of the message and the body is the rest. Any
 * "tapped" handlers are handed to State before the visibility check, so they are registered even
 * when no notification appears.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;
import com.nortafen.m2m.internal.log.Log;

import java.util.List;

import org.json.JSONObject;

public class LocalPushActionHandler extends ActionHandler {
    private static String TAG = LocalPushActionHandler.class.getCanonicalName();

    public LocalPushActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    protected void handle2(ActionHandlerContext handlerContext) {
        Log.verbose(TAG, "Executing local push");
        
        // optString returns an empty string when "message" is absent, so the length test below is
        // what rejects a missing message.
        String message = this.data.optString("message");
        String title = UiUtil.truncateTitle(message);
        // Body is the message minus the leading characters already used as the title.
        String body = UiUtil.dropLeadingChars(message, title);
        Object tapped = this.data.opt("tapped");
        if (tapped != null) {
            try {
                List<ActionHandler> actionHandlerList = Type.createHandlers(tapped);
                State.getInstance().addActionHandlers(actionHandlerList);
            } catch (ActionHandlerFactoryException ex) {
                Log.error(TAG, "ActionHandlerFactoryException", ex);
            }
        }

        try {
            if (message != null && message.length() > 0){
                // If the app is not foreground, send push message notifications
                if(!State.getInstance().isForeground(handlerContext.getContext()) ){
                    // The notification id differs from the one PublisherPushActionHandler uses.
                    UiUtil.showNotification(handlerContext.getContext(), 323000002, title, body);
                }else{
                    Log.errorMessage (TAG , "App is in Foreground, no local push");
                }
    
            }
            else {
                Log.errorMessage(TAG, "Message is null");
            }
        } catch (ClassNotFoundException ex) {
            Log.error (TAG, "ClassNotFoundException", ex);
        }
    }
}
