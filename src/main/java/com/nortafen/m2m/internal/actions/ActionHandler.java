/*
 * Turns JSON action descriptions into runnable handler objects by matching the "type" string
 * against a fixed table and calling the matching class's JSONObject constructor, which is looked
 * up once by reflection. A single object or an array is accepted, and entries whose type is empty
 * or unmatched are skipped. Each handler keeps its JSON payload and must get an
 * ActionHandlerContext through setContext before it runs. run, execute and call all end in the
 * subclass's handle2, which receives whatever context was stored, so running before setContext
 * passes null.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.log.Log;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract ActionHandler class that processes actions described as JSON objects.
 */
public abstract class ActionHandler implements Runnable,Callable {

    /**
     * Each constant pairs a JSON type name with a handler class; the constructors are resolved
     * while the enum class initializes.
     */
    public enum Type {
        AD_DEEPLINK("ad_deeplink", AdDeepLinkActionHandler.class),
        LOCAL_PUSH("local_push", LocalPushActionHandler.class),
        PUB_PUSH("pub_push", PublisherPushActionHandler.class),
        PUB_LINK("pub_link", PublisherLinkActionHandler.class),
        QUEUE_INTERSTIIAL("queue_interstitial", QueueInterstitialActionHandler.class),
        DISPLAY_INTERSTITIAL("display_interstitial", DisplayInterstitialActionHandler.class),
        STRATEGY_SWITCH("strategy_switch", StrategyActionHandler.class),
        CONFIG_SWITCH("config", ConfigActionHandler.class),
        SAT_CONFIG("sniff-and-tell", SATConfigActionHandler .class),
        DECISION("decide", DecisionActionHandler .class),
        DETECTION_NOTIFY("detection-notify", DetectionNotifyActionHandler.class),
        DECISION_INFO("info", DecisionInfoActionHandler.class);

        public final String jsonName;
        public final Class<? extends ActionHandler> handlerClass;
        public final Constructor<? extends ActionHandler> constructor;

        Type(String jsonName, Class<? extends ActionHandler> handlerClass) {
            this.jsonName = jsonName;
            this.handlerClass = handlerClass;

            Log.verbose(TAG, "in ActionHandler$Type::Type(), creating "+ jsonName);
            try {
                // getConstructor finds only a public constructor taking exactly one JSONObject. If
                // any listed class lacks one, the RuntimeException aborts enum initialization and
                // no Type can be used at all.
                @SuppressWarnings("unchecked")
                Constructor<? extends ActionHandler> constructor
                    = (Constructor<? extends ActionHandler>)this.handlerClass.getConstructor(JSONObject.class);
                this.constructor = constructor;
                Log.verbose(TAG, "in ActionHandler$Type::Type(), created "+ jsonName);
            } catch (NoSuchMethodException e) {
                Log.error(TAG, "Unable to get the constructor for " + jsonName, e);
                RuntimeException be = new RuntimeException(e);
                throw be;
            }
        }

        /**
         * Matching is exact and case-sensitive, and the first constant with an equal jsonName
         * wins. For example, {"type":"config"} yields a ConfigActionHandler, while
         * {"type":"Config"} logs a warning and yields null. Reflection failures and exceptions
         * thrown by a handler's constructor are wrapped in ActionHandlerFactoryException.
         */
        public static ActionHandler createHandler(JSONObject actionHandlerJson)
            throws ActionHandlerFactoryException {
            try {
                String type = actionHandlerJson.optString("type");
                // optString returns an empty string when "type" is missing, so such entries are
                // dropped silently, without the unrecognized-type warning.
                if (type.length() == 0) {
                    return null;
                }

                for (Type t : Type.values()) {
                    if (type.equals(t.jsonName)) {
                        return t.constructor.newInstance(actionHandlerJson);
                    }
                }
            } catch (Exception e) {
                throw new ActionHandlerFactoryException(e);
            }

            Log.warnMessage(TAG, "ActionHandler of type \"" + actionHandlerJson.optString("type") + "\" is unrecognized");
            return null;
        }

        /**
         * Array order is kept and null results are skipped. For example,
         * [{"type":"config"},{"type":"x"},{"type":"decide"}] gives two handlers. An element that
         * is not an object makes getJSONObject throw, and that aborts the whole list.
         */
        public static List<ActionHandler> createHandlers(JSONArray jsonArray)
                throws ActionHandlerFactoryException {
            List<ActionHandler> handlers = new LinkedList<>();
            int len = jsonArray.length();
            for(int i=0;i<len;i++){
                try {
                    ActionHandler handler = createHandler(jsonArray.getJSONObject(i) );
                    if( handler != null ){
                        handlers.add(handler);
                    }
                }catch (JSONException e){
                    throw new ActionHandlerFactoryException(e);
                }
            }
            return handlers;
        }

        /**
         * Picks a branch by the runtime class of the input. A null argument matches neither
         * instanceof test and reaches json.getClass(), which throws NullPointerException instead
         * of the factory exception.
         */
        public static List<ActionHandler> createHandlers(Object json)
                throws ActionHandlerFactoryException {

            List<ActionHandler> actionHandlerList;
            if (json instanceof JSONArray) {
                actionHandlerList = createHandlers((JSONArray)json);
            }
            else if (json instanceof JSONObject) {
                actionHandlerList = new LinkedList<ActionHandler>();
                ActionHandler actionHandler = createHandler((JSONObject)json);
                if(actionHandler != null) {
                    actionHandlerList.add(actionHandler);
                }
            }
            else {
                throw new ActionHandlerFactoryException(
                        "Unrecognized input class: "
                                + json.getClass().getCanonicalName()
                                + ", expecting a JSONObject or a JSONArray");
            }
            return actionHandlerList;
        }
    }

    private static final String TAG = "inmarket.ActionHandler";

    /**
     * Protected so that subclasses read their own fields straight from the payload.
     */
    protected JSONObject data;
    private ActionHandlerContext context;

    public ActionHandler(JSONObject data) {
        this.data = data;
    }

    /**
     * Sets the context in which this action should run.
     * @param ctx The context
     * @return The current ActionHandler instance.
     */
    public ActionHandler setContext(ActionHandlerContext ctx){
        context = ctx;
        return this;
    }

    @Override
    public void run(){ handle2(context); }

    abstract protected void handle2(ActionHandlerContext handlerContext);

    /**
     * Returns a Void null so that call() can satisfy the raw Callable contract through the same
     * path as run().
     */
    public Void execute(){
        run();
        return null;
    }
    @Override
    public Object call() throws Exception{ return execute(); }
    /**
     * Defaults to allowing execution; subclasses override it to veto running in a given context.
     */
    public boolean canExecute(ActionHandlerContext context){ return true; }
}
