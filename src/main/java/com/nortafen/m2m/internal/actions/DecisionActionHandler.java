package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.log.Log;

import java.util.List;

import org.json.JSONObject;

/**
 * "decide": the server's decision, carried as the "actions" to run now; they run in parallel and
 * this handler returns when they are done.
 */
public class DecisionActionHandler extends ActionHandler {
    private static final String TAG = "inmarket." + DecisionActionHandler.class.getSimpleName();

    public DecisionActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    protected void handle2(ActionHandlerContext handlerContext) {
        Object actions = data.opt("actions");
        if (actions == null) {
            return;
        }
        try {
            List<ActionHandler> handlers = Type.createHandlers(actions);
            ExecutorUtil.executeAndWait(handlerContext, handlers);
        } catch (ActionHandlerFactoryException e) {
            Log.error(TAG, "ActionHandlerFactoryException", e);
        } catch (InterruptedException e) {
            Log.error(TAG, "Interrupted waiting for the decided actions", e);
            Thread.currentThread().interrupt();
        }
    }
}
