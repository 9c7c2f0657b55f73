/*
 * An OkHttp interceptor that copies each outgoing request, adds eight query parameters describing
 * the device and SDK state, and sends the copy down the chain. Each value is read from
 * DeviceServices and SdkManager as the request passes through. The only exception is the
 * sense-disabled flag, which is fixed when the interceptor is built.
 */
package com.talvato.android.quinoa.lib.helpers;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.SdkManager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds the device's state to a request: location settings, Play services, airplane and power-save
 * modes, and the SDK's state.
 */
public class DeviceInfoParamsInterceptor implements Interceptor {

    private final DeviceServices deviceServices;
    private final SdkManager sdkManager;
    private final boolean senseDisabled;

    public DeviceInfoParamsInterceptor(DeviceServices deviceServices, SdkManager sdkManager, boolean senseDisabled) {
        this.deviceServices = deviceServices;
        this.sdkManager = sdkManager;
        this.senseDisabled = senseDisabled;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Values become text through String.valueOf, so booleans appear as true or false.
        // addQueryParameter appends, so a parameter already in the URL would then be present
        // twice.
        HttpUrl url = chain.request().url().newBuilder()
                .addQueryParameter("gps", String.valueOf(deviceServices.isGpsEnabled()))
                .addQueryParameter("network_location", String.valueOf(deviceServices.isNetworkLocationProviderEnabled()))
                .addQueryParameter("location_services", String.valueOf(deviceServices.isLocationServicesEnabled()))
                .addQueryParameter("gps_version", String.valueOf(deviceServices.getGooglePlayServicesVersion()))
                .addQueryParameter("airplane_mode", String.valueOf(deviceServices.isAirplaneMode()))
                .addQueryParameter("power_saving", String.valueOf(deviceServices.isBatteryPowerSaving()))
                .addQueryParameter("sdk_started", String.valueOf(sdkManager.isSdkStarted()))
                .addQueryParameter("sense_disabled", String.valueOf(senseDisabled))
                .build();
        return chain.proceed(chain.request().newBuilder().url(url).build());
    }
}
