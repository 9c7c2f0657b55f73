/*
 * Fetches configuration over HTTP and turns the JSON reply into a ConfigUpdate. doInBackground
 * builds the URL from a ConfigDownloadRequest and runs a blocking GET through an OkHttp client
 * whose interceptors add user and device parameters. parseResponse stores the SDK active flag and,
 * unless in log-only mode, converts the sensor settings and keeps a valid notification.
 * onPostExecute then hands the result to registered callbacks and broadcasts a force start or stop
 * when the server sent an SDK active value. Every failure is caught and turned into a
 * DOWNLOAD_FAILURE update rather than thrown.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.content.Intent;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.GlobalGson;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;
import com.talvato.android.quinoa.lib.RestartReceiver;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.ContinuousComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.helpers.DeviceInfoParamsInterceptor;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;
import com.talvato.android.quinoa.lib.helpers.QueryParamsInterceptor;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConfigDownloader {

    private final List<ConfigUpdateCallback> callbacks = new ArrayList<>(5);
    private final QuinoaContext quinoaContext;
    private final QuinoaNotificationManager quinoaNotificationManager;
    private final SdkManager sdkManager;
    /**
     * When true, the reply is used only to store the SDK state: no settings are converted and
     * callbacks are not notified.
     */
    private final boolean logDeviceInfoAndCheckSdkState;

    private static final Tracer TRACER = new Tracer("ConfigDownloader");

    public ConfigDownloader(List<ConfigUpdateCallback> callbacks, QuinoaContext quinoaContext,
            QuinoaNotificationManager quinoaNotificationManager, SdkManager sdkManager,
            boolean logDeviceInfoAndCheckSdkState) {
        // Copying into an owned list lets addCallback work even when the constructor receives an
        // immutable list such as Collections.emptyList().
        this.callbacks.addAll(callbacks);
        this.quinoaContext = quinoaContext;
        this.quinoaNotificationManager = quinoaNotificationManager;
        this.sdkManager = sdkManager;
        this.logDeviceInfoAndCheckSdkState = logDeviceInfoAndCheckSdkState;
    }

    public void addCallback(ConfigUpdateCallback callback) {
        callbacks.add(callback);
    }

    ConfigUpdate doInBackground(ConfigDownloadRequest... params) {
        try {
            // Only params[0] is used; an empty array throws inside the try and ends as
            // DOWNLOAD_FAILURE like any other error.
            HttpUrl url = buildUrl(params[0]);

            TRACER.trace("Getting configuration from url " + url);

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            // execute() blocks the calling thread until the reply arrives, so this must not run on
            // the Android main thread.
            Response response = getOkHttpClient(params[0].getUserId()).newCall(request).execute();
            return parseResponse(response);
        } catch (Exception ex) {
            // Any exception, from URL building, client setup or the network, is passed to the
            // handler and mapped to a failure update.
            getHttpExceptionHandler().handle(TRACER, ex);
            return new ConfigUpdate(new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_FAILURE));
        }
    }

    void onPostExecute(ConfigUpdate result) {
        // In log-only mode callbacks are skipped, but the broadcast below can still run because
        // parseResponse returns a success carrying isSdkActive.
        if (callbacks != null && !logDeviceInfoAndCheckSdkState) {
            for (ConfigUpdateCallback callback : callbacks) {
                callback.statusChanged(result);
            }
        }

        // Only a successful result with an SDK active value triggers the broadcast; for example
        // isSdkActive false sends FORCE_STOP to RestartReceiver.
        if (result.getStatus() == ConfigSettingsStatus.DOWNLOAD_SUCCESS && result.hasSdkActiveValue()) {
            TRACER.trace("Received isSdkActive = " + result.isSdkActive());
            Intent intent = quinoaContext.createIntent(RestartReceiver.class);
            intent.setAction(result.isSdkActive() ? "com.talvato.android.quinoa.lib.intent.action.FORCE_START"
                    : "com.talvato.android.quinoa.lib.intent.action.FORCE_STOP");
            quinoaContext.sendBroadcast(intent);
        }
    }

    HttpUrl buildUrl(ConfigDownloadRequest configDownloadRequest) {
        // Example: wifi off, debug mode off and testing feature 3 give base?w=false&test=3; with
        // debug mode on, debug=1 sits between those two parameters.
        String isWifiConnected = Boolean.toString(new DeviceServices(quinoaContext).isWifiConnected());
        // HttpUrl.parse returns null for a malformed endpoint, which makes newBuilder throw;
        // doInBackground turns that into DOWNLOAD_FAILURE.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(getBaseUrl()).newBuilder();
        httpBuilder.addQueryParameter("w", isWifiConnected);
        if (sdkManager.isInDebugMode()) {
            httpBuilder.addQueryParameter("debug", String.valueOf(1));
        }

        if (configDownloadRequest.hasTestingFeature()) {
            httpBuilder.addQueryParameter("test", String.valueOf(configDownloadRequest.getTestingFeatureId()));
        }

        return httpBuilder.build();
    }

    private DeviceInfoParamsInterceptor getDeviceInfoParamsInterceptor() {
        DeviceServices deviceServices = new DeviceServices(quinoaContext);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        // The opt-out state is read when each client is built, not when a request is sent.
        boolean isSenseDisabled = Sense360.isUserOptedOut(quinoaContext.getContext());
        return new DeviceInfoParamsInterceptor(deviceServices, sdkManager, isSenseDisabled);
    }

    /**
     * Parses the server response. Missing required values or a bad status code result in a
     * DOWNLOAD_FAILURE update.
     */
    private ConfigUpdate parseResponse(Response response) {
        try {
            String logDeviceInfoAndSdkStateTag = logDeviceInfoAndCheckSdkState ? "Log Device Info and Check SDK State " : "";
            TRACER.trace(logDeviceInfoAndSdkStateTag + "HTTP Code is " + response.code());
            // The body is read before the status check so error replies can be logged too;
            // string() consumes the body, so it is read only this once.
            String jsonString = response.body().string();

            if (response.isSuccessful()) {
                TRACER.trace("Received response: " + jsonString);
                Gson gson = GlobalGson.INSTANCE;
                // An empty body makes Gson return null, and the next line then throws, ending in
                // DOWNLOAD_FAILURE.
                ConfigDownloadResponse configDownloadResponse = gson.fromJson(
                        jsonString, ConfigDownloadResponse.class);

                Boolean isSdkActive = configDownloadResponse.getIsSdkActive();
                // The SDK state is stored, possibly as null, before anything else is validated, so
                // it stays saved even when the settings conversion below throws and the result
                // becomes a failure.
                sdkManager.setSdkActive(isSdkActive);
                if (logDeviceInfoAndCheckSdkState) {
                    // return early without converting response if we were simply checking quinoa SDK state
                    ConfigSettingsStatusResult statusResult = new ConfigSettingsStatusResult(
                            ConfigSettingsStatus.DOWNLOAD_SUCCESS, null, isSdkActive);
                    return new ConfigUpdate(statusResult);
                }

                QuinoaNotification quinoaNotification = configDownloadResponse.getNotification();

                TRACER.trace("Received notification: " + quinoaNotification);
                
                // An invalid notification is dropped but does not fail the download.
                if (quinoaNotification == null || !new QuinoaNotificationValidator().isValid(quinoaNotification)) {
                    quinoaNotification = null;
                }

                // Throws ConfigDownloadException for missing data, which the catch below maps to
                // DOWNLOAD_FAILURE.
                SensorConfigSettings sensorConfigSettings = convertToSensorConfigSettings(configDownloadResponse.getSensorConfigDownloadResponse());
                ConfigSettingsStatusResult statusResult = new ConfigSettingsStatusResult(
                        ConfigSettingsStatus.DOWNLOAD_SUCCESS, sensorConfigSettings, isSdkActive);
                return new ConfigUpdate(statusResult, quinoaNotification);
            } else {
                // Non-2xx replies fall through to the failure result after this warning.
                TRACER.traceWarning("Received bad response with status code " + response.code() + ": " + jsonString);
            }
        } catch (Exception ex) {
            TRACER.traceError(ex);
        }

        return new ConfigUpdate(new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_FAILURE));
    }

    /**
     * The id and all four sections COMPONENTS, GENERAL, CONTINUOUS and DATA_COLLECTION are
     * required, while a null name is accepted; a null settings map makes getSettings().get throw a
     * NullPointerException, which parseResponse also turns into a failure.
     */
    private SensorConfigSettings convertToSensorConfigSettings(SensorConfigDownloadResponse server) throws ConfigDownloadException {
        if (server == null) {
            throw new ConfigDownloadException("Sensor config cannot be null.");
        }

        Integer server_id = server.getId();
        String server_name = server.getName();

        if (server_id == null) {
            throw new ConfigDownloadException("Missing config id");
        }

        Map<String, Object> server_componentSettings = server.getSettings().get("COMPONENTS");
        if (server_componentSettings == null) {
            throw new ConfigDownloadException("Missing component settings");
        }

        Map<String, Object> server_generalSettings = server.getSettings().get("GENERAL");
        if (server_generalSettings == null) {
            throw new ConfigDownloadException("Missing general settings");
        }

        Map<String, Object> server_continuousSettings = server.getSettings().get("CONTINUOUS");
        if (server_continuousSettings == null) {
            throw new ConfigDownloadException("Missing continuous settings");
        }

        Map<String, Object> server_dataCollectionSettings = server.getSettings().get("DATA_COLLECTION");
        if (server_dataCollectionSettings == null) {
            throw new ConfigDownloadException("Missing data collection settings");
        }

        // Sections are added only after every check has passed, so no partly validated settings
        // object is returned.
        SensorConfigSettings settings = new SensorConfigSettings(server_id, server_name);

        addComponents(settings, server_componentSettings);
        addGeneralConfigs(settings, server_generalSettings);
        addContinuousComponents(settings, server_continuousSettings);
        addDataCollectionConfigs(settings, server_dataCollectionSettings);

        TRACER.trace("Converted response: " + settings);

        return settings;
    }

    private void addComponents(SensorConfigSettings settings, Map<String, Object> server_componentSettings) {
        SensorComponentTypes componentType;
        // Unknown keys are logged as errors and skipped rather than failing the download; the
        // other three add methods follow the same rule.
        for (String key : server_componentSettings.keySet()) {
            componentType = SensorComponentTypes.getByName(key);
            if (componentType != null) {
                // The cast checks only that the value is a Map: a non-Map value throws
                // ClassCastException, caught in parseResponse, while a null value is passed
                // through unchecked.
                settings.addSensorSection(componentType, (Map<String, String>) server_componentSettings.get(key));
            } else {
                TRACER.traceError(new ConfigDownloadException("Missing SensorComponentType for " + key));
            }
        }
    }

    private void addGeneralConfigs(SensorConfigSettings settings, Map<String, Object> server_generalSettings) {
        GeneralConfigType generalConfigType;
        for (String key : server_generalSettings.keySet()) {
            generalConfigType = GeneralConfigType.getByName(key);
            if (generalConfigType != null) {
                settings.addGeneralSection(generalConfigType, (Map<String, String>) server_generalSettings.get(key));
            } else {
                TRACER.traceError(new ConfigDownloadException("Missing GeneralConfigType for " + key));
            }
        }
    }

    private void addContinuousComponents(SensorConfigSettings settings, Map<String, Object> server_continuousSettings) {
        ContinuousComponentTypes continuousType;
        for (String key : server_continuousSettings.keySet()) {
            continuousType = ContinuousComponentTypes.getByName(key);
            if (continuousType != null) {
                settings.addContinuousSection(continuousType, (Map<String, String>) server_continuousSettings.get(key));
            } else {
                TRACER.traceError(new ConfigDownloadException("Missing ContinuousComponentTypes for " + key));            }
        }
    }

    private void addDataCollectionConfigs(SensorConfigSettings settings, Map<String, Object> server_dataCollectionSettings) {
        DataCollectionConfigType dataCollectionConfigType;
        for (String key : server_dataCollectionSettings.keySet()) {
            dataCollectionConfigType = DataCollectionConfigType.getByName(key);

            if (dataCollectionConfigType != null) {
                settings.addDataCollectionSection(dataCollectionConfigType, (Map<String, String>) server_dataCollectionSettings.get(key));
            } else {
                TRACER.traceError(new ConfigDownloadException("Missing DataCollectionConfigType for " + key));
            }
        }
    }

    OkHttpClient getOkHttpClient(String userId) {
        // Each call derives a new client from the shared singleton via newBuilder, so the per-user
        // QueryParamsInterceptor stays on this client only; the query interceptor is added before
        // the device info one.
        return OkHttpSingleton.getInstance().getOkHttpClient().newBuilder()
                .addInterceptor(new QueryParamsInterceptor(quinoaContext, userId))
                .addInterceptor(getDeviceInfoParamsInterceptor())
                .build();
    }

    HttpExceptionHandler getHttpExceptionHandler() {
        return new HttpExceptionHandler();
    }

    String getBaseUrl() {
        // Read on every buildUrl call, so an endpoint change in the settings manager applies to
        // the next download.
        return QuinoaSettingsManager.getInstance().getConfigurationEndpoint();
    }
}
