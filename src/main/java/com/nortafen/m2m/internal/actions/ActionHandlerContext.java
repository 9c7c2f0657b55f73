/*
 * Carries the Android Context that handlers run against, together with the config JSON object
 * taken from State when the context is built. replacePlaceholders fills "{key}" tokens in a string
 * from that object's entries, then fills "{publisher_user_id}" with State's merchant id.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.util.Log;

import com.nortafen.m2m.internal.State;

import java.util.Iterator;

import org.json.JSONObject;

public class ActionHandlerContext {
    private static String TAG = "inmarket." + ActionHandlerContext.class.getSimpleName();
    
    /**
     * Captured once in the constructor; later substitutions read whatever this same object holds
     * at that time.
     */
    private JSONObject state;

    public ActionHandlerContext(){
        state = State.getInstance().getConfigJson();
    }

    private Context context;


    public android.content.Context getContext() {
        return context;
    }

    public ActionHandlerContext setContext(android.content.Context context) {
        this.context = context;
        return this;
    }

    /**
     * Replaces state holding place holders (keys surrounded within open- and close- curly-braces)
     *
     * @param text Stringified JSON that might contain state holding place holders
     * @return String with place holders replaced with values
     */
    public String replacePlaceholders(String text) {
        String updatedText = text;
        // Null text is returned as null. If there is no state object, nothing is replaced, not
        // even publisher_user_id.
        if (text != null && this.state != null) {
            // Holds the JSON object's monitor while iterating its keys, which excludes other code
            // that locks the same object.
            synchronized (this.state) {

                Iterator<String> keyIterator = this.state.keys();
                while (keyIterator.hasNext()) {
                    try {
                        String key = keyIterator.next();
                        Object val = this.state.get(key);
                        if (val != null) {
                            // String.replace swaps every occurrence; with state {"zip":"10001"},
                            // "q={zip}&r={zip}" becomes "q=10001&r=10001". A value that is not a
                            // String fails the cast, is logged, and leaves only that key
                            // unreplaced.
                            updatedText = updatedText.replace("{" + key + "}", (String) val);
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "Exception", ex);
                    }
                }
            } // synchronized (this.state)

            // Runs after the config keys, so a config entry named publisher_user_id has already
            // replaced the token before the merchant id is tried.
            String userId = State.getInstance().getMerchantId();
            if (userId != null) {
                updatedText = updatedText.replace("{" + "publisher_user_id" + "}", userId);
            }
        }
        return updatedText;
    }
}
