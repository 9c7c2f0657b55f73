/*
 * Merges the fields of an "info" action into the config JSON held by State, where later handlers
 * read them.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.log.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "info": values of the current decision (user, session...), kept in State where the other
 * handlers fill their {placeholders} from.
 */
public class DecisionInfoActionHandler extends ActionHandler {
    private static final String TAG = "inmarket." + DecisionInfoActionHandler.class.getSimpleName();

    public DecisionInfoActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    protected void handle2(ActionHandlerContext handlerContext) {
        State state = State.getInstance();
        // Locking the State instance makes the read, merge and store one step with respect to
        // other code that locks the same object. This keeps concurrent info actions from losing
        // each other's keys.
        synchronized (state) {
            JSONObject info = state.getConfigJson();
            if (info == null) {
                info = new JSONObject();
            }
            try {
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every key except "type" is copied, and a key already present is overwritten.
                    // After a JSONException, the keys copied so far are still stored.
                    if (!"type".equals(key)) {
                        info.put(key, data.get(key));
                    }
                }
            } catch (JSONException e) {
                Log.error(TAG, "Unable to keep the info", e);
            }
            state.setConfigJson(info);
        }
    }
}
