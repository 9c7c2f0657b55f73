package com.nortafen.m2m.internal.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * JSON helpers of the network tasks.
 */
public final class Json {
    private Json() {
    }

    /**
     * The object's top-level members as a form body, a=1&b=x%20y; nested values go as their
     * JSON text.
     */
    public static String toQueryString(JSONObject json) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(json.opt(key)), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
