/*
 * Holds an error code and message and renders them as
 * {"error":{"error_code":...,"error_message":...}}.
 */
package com.nortafen.m2m.internal.geofence.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents error in m2m.
 *
 */
public class M2MError {
    private int errorCode;
    private String errorMessage;

    public M2MError(int errorCode, String errorMessage){
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public JSONObject toJson() {
        JSONObject rootObj = new JSONObject();
        try {
            JSONObject errorObj = new JSONObject();
            errorObj.put("error_code", errorCode);
            errorObj.put("error_message", errorMessage);
            // JSONObject.put with a null message removes the key, so a null errorMessage leaves
            // only error_code.
            rootObj.put("error", errorObj);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return rootObj;
    }
}
