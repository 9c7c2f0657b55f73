package com.talvato.android.quinoa.lib;

import com.google.gson.Gson;

/**
 * The Gson instance shared by the SDK.
 */
public final class GlobalGson {
    public static final Gson INSTANCE = new Gson();

    private GlobalGson() {
    }
}
