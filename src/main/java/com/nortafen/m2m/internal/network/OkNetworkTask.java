/*
 * Runs one HTTPS request on the calling thread and turns its outcome into status, responseJson and
 * one listener call. run builds the URL from baseUrl and getPath, lets a subclass shape the
 * request in buildRequest, sends it with the shared client, parses the reply and reads its status
 * object. A failure at any step sets a negative status.errorCode and goes to notifyError. On
 * success the reply's actions are dispatched first, then onDataReceived runs, and the success
 * listener runs only if that did not throw.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the M2M API at https://{host}, host from the default shared preferences. A reply is
 * {"status":{"error_code","error_message"},"data":{...,"actions":[...]}}: a negative
 * error_code is an error; otherwise the data (or the whole reply when it has none) goes to
 * onDataReceived, its actions are dispatched to their handlers and the success listener runs.
 */
public abstract class OkNetworkTask implements Runnable {
    private static final String TAG = "inmarket." + OkNetworkTask.class.getSimpleName();
    public static final String DEFAULT_HOST = "m2m-api.acme.example";

    public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Created lazily by client() and shared by every task, so OkHttp's connection pool spans all
     * calls.
     */
    private static OkHttpClient client;

    public interface SuccessListener {
        void onSuccess();
    }

    public interface ErrorListener {
        void onError(M2MError error);
    }

    public static class Status {
        public int errorCode;
        public String errorMessage;
    }

    public JSONObject responseJson;
    /**
     * Filled by run on each failure path and from the reply's status object.
     */
    public final Status status = new Status();
    private SuccessListener successListener;
    private ErrorListener errorListener;

    public abstract String getPath();

    /**
     * The default leaves the builder as given, which OkHttp sends as a GET; a subclass overrides
     * it to set the method and body.
     */
    public Request.Builder buildRequest(Request.Builder builder) {
        return builder;
    }

    public void onDataReceived(JSONObject data) throws JSONException {
    }

    /**
     * Every failure path of run ends here, so the log line is written even when no error listener
     * is set.
     */
    public void notifyError(M2MError error) {
        Log.network.errorMessage(TAG, getClass().getSimpleName() + " failed: " + error.toJson());
        if (errorListener != null) {
            errorListener.onError(error);
        }
    }

    public OkNetworkTask setSuccessListener(SuccessListener listener) {
        this.successListener = listener;
        return this;
    }

    public OkNetworkTask setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
        return this;
    }

    /**
     * Synchronized so that concurrent first calls build a single client.
     */
    static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    static String baseUrl(Context context) {
        String host = context == null ? DEFAULT_HOST
                : PreferenceManager.getDefaultSharedPreferences(context).getString("host", DEFAULT_HOST);
        return "https://" + host;
    }

    @Override
    public void run() {
        Context context = State.getInstance().getContext();
        String body;
        try {
            Request request = buildRequest(new Request.Builder().url(baseUrl(context) + getPath())).build();
            try (Response response = client().newCall(request).execute()) {
                // The body has to be read before try-with-resources closes the response; a missing
                // body becomes an empty string, which then fails parsing and is reported as -100.
                body = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    // The HTTP status is negated so it counts as an error here and for listeners,
                    // e.g. 503 becomes -503.
                    status.errorCode = -response.code();
                    status.errorMessage = response.message();
                    notifyError(new M2MError(status.errorCode, status.errorMessage));
                    return;
                }
            }
            responseJson = JSONObjectInstrumentation.init(body);
        } catch (IOException e) {
            status.errorCode = -1;
            status.errorMessage = "Network error: " + e.getMessage();
            notifyError(new M2MError(status.errorCode, status.errorMessage));
            return;
        } catch (JSONException e) {
            status.errorCode = -100;
            status.errorMessage = "M2M Server has responded with improper JSON";
            notifyError(new M2MError(status.errorCode, status.errorMessage));
            return;
        }

        JSONObject jsonStatus = responseJson.optJSONObject("status");
        if (jsonStatus != null) {
            // A status object without error_code counts as 0, which is treated as success below.
            status.errorCode = jsonStatus.optInt("error_code", 0);
            status.errorMessage = jsonStatus.optString("error_message", null);
        }
        if (status.errorCode < 0) {
            notifyError(new M2MError(status.errorCode, status.errorMessage));
            return;
        }

        JSONObject data = responseJson.optJSONObject("data");
        // A reply without a data object is handed over whole, so its top-level actions still run.
        if (data == null) {
            data = responseJson;
        }
        JSONArray actions = data.optJSONArray("actions");
        // Actions run before onDataReceived and are not undone if it throws afterwards; with no
        // context they are skipped.
        if (actions != null && context != null) {
            dispatchActions(context.getApplicationContext(), actions);
        }
        try {
            onDataReceived(data);
        } catch (JSONException e) {
            Log.error(TAG, "Unable to read the reply of " + getClass().getSimpleName(), e);
            status.errorCode = -100;
            status.errorMessage = "M2M Server has responded with improper JSON";
            notifyError(new M2MError(status.errorCode, status.errorMessage));
            return;
        }
        if (successListener != null) {
            successListener.onSuccess();
        }
    }

    /**
     * Runs each action of a reply on the executor; those that cannot run now (say a deeplink
     * while an ad shows) are kept in State for the next foreground.
     */
    static void dispatchActions(Context context, JSONArray actions) {
        // A factory exception drops the whole list, so none of its actions runs or is deferred.
        try {
            List<ActionHandler> handlers = ActionHandler.Type.createHandlers(actions);
            ActionHandlerContext handlerContext = new ActionHandlerContext().setContext(context);
            List<ActionHandler> deferred = new ArrayList<ActionHandler>();
            for (ActionHandler handler : handlers) {
                handler.setContext(handlerContext);
                if (handler.canExecute(handlerContext)) {
                    ExecutorUtil.execute(handler);
                } else {
                    deferred.add(handler);
                }
            }
            // Called even when every handler could run, then with an empty list.
            State.getInstance().addActionHandlers(deferred);
        } catch (ActionHandlerFactoryException e) {
            Log.error(TAG, "Unable to read the actions " + actions, e);
        }
    }
}
