/*
 * Posts a notification whose title and message are filled from the context's placeholders, only
 * when the app is not in the foreground and a title exists. Any "tapped" handlers are handed to
 * State first, whether or not a notification is shown.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;
import com.nortafen.m2m.internal.log.Log;

import java.util.List;

import org.json.JSONObject;

public class PublisherPushActionHandler extends ActionHandler {
    private static String TAG = PublisherPushActionHandler.class.getCanonicalName();

    public PublisherPushActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    protected void handle2(ActionHandlerContext handlerContext){
        State instance = State.getInstance();
        // A missing "title" stays null and suppresses the notification; a missing "message"
        // becomes an empty body.
        String title = handlerContext.replacePlaceholders(this.data.optString("title", null));
        String body = handlerContext.replacePlaceholders(this.data.optString("message", null));
        body = (body!=null?body:"");
        Object tapped = this.data.opt("tapped");
        if (tapped != null) {
            try {
                List<ActionHandler> actionHandlerList = Type.createHandlers(tapped);
                State.getInstance().addActionHandlers(actionHandlerList);
            } catch (ActionHandlerFactoryException ex) {
                Log.error(TAG, "ClassNotFoundException", ex);
            }
        }

        try {
            // A present title and a background app are both required; the id differs from the one
            // local pushes use.
            if (!State.getInstance().isForeground(handlerContext.getContext()) && title!=null)
                // If the app is not foreground, send push message notifications
                UiUtil.showNotification(handlerContext.getContext(), 323000001, title, body);
        } catch (ClassNotFoundException ex) {
            Log.error(TAG, "ActionHandlerFactoryException", ex);
        }   
    }
}
