/*
 * Holds one OkHttp client with 30-second connect and read timeouts. It is built once, when the
 * class loads, and every call to the getters returns that same instance.
 */
package com.talvato.android.quinoa.lib.helpers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The SDK's shared HTTP client; callers derive their own from it.
 */
public class OkHttpSingleton {

    private static final OkHttpSingleton INSTANCE = new OkHttpSingleton();

    /**
     * Every caller gets this same object, so any change to it would reach all of them; a client
     * with other settings should be made from its newBuilder() instead.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static OkHttpSingleton getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
