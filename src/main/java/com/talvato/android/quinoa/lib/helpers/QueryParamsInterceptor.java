/*
 * Rewrites each outgoing request so its URL carries six identifying query parameters and passes it
 * on. The values are the user id given at construction, the context's app id and version, the SDK
 * build version, a fixed platform name and the device API level.
 */
package com.talvato.android.quinoa.lib.helpers;

import android.os.Build;

import com.talvato.android.quinoa.lib.BuildConfig;
import com.talvato.android.quinoa.lib.QuinoaContext;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds who is asking to every request: user id, app id and version, SDK version and platform.
 */
public class QueryParamsInterceptor implements Interceptor {

    private final QuinoaContext quinoaContext;
    private final String userId;

    public QueryParamsInterceptor(QuinoaContext quinoaContext, String userId) {
        this.quinoaContext = quinoaContext;
        this.userId = userId;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // addQueryParameter appends rather than replaces, so a URL that already carries one of
        // these names gets a second value; for example, ?user_id=a becomes ?user_id=a&user_id=b.
        HttpUrl url = chain.request().url().newBuilder()
                .addQueryParameter("user_id", userId)
                .addQueryParameter("app_id", quinoaContext.getAppId())
                .addQueryParameter("app_version", quinoaContext.getAppVersion())
                .addQueryParameter("sdk_version", BuildConfig.VERSION_NAME)
                .addQueryParameter("platform", "android")
                .addQueryParameter("os_version", String.valueOf(Build.VERSION.SDK_INT))
                .build();
        // Only the URL changes; newBuilder keeps the method, headers and body of the original
        // request.
        return chain.proceed(chain.request().newBuilder().url(url).build());
    }
}
