package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.M2MServiceUtil;

import org.json.JSONObject;

/**
 * "detection-notify": hands the detection the server confirmed to the app's listener
 * (onDetection), without the "type" key.
 */
public class DetectionNotifyActionHandler extends ActionHandler {

    public DetectionNotifyActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    protected void handle2(ActionHandlerContext handlerContext) {
        JSONObject detection = new JSONObject();
        for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"type".equals(key)) {
                try {
                    detection.put(key, data.get(key));
                } catch (org.json.JSONException ignore) {
                    // keys come from data itself
                }
            }
        }
        M2MServiceUtil.notifyDetection(detection);
    }
}
