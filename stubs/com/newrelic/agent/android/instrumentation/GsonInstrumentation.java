// Stand-in for New Relic's Gson wrapper: hands on to Gson unchanged.
package com.newrelic.agent.android.instrumentation;

import com.google.gson.Gson;

public final class GsonInstrumentation {
    private GsonInstrumentation() {}

    public static <T> T fromJson(Gson gson, String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
