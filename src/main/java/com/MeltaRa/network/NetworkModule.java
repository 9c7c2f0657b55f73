/*
 * Sends one HTTP GET or POST at a time on a background thread and hands the outcome to a single
 * registered listener. sendRequest aborts any earlier request, builds the new one with device info
 * entries as headers, and starts a thread that runs run(). run executes the request held in
 * currentHttpRequest and reports a body stream, a status code or an exception. A result is
 * delivered only while the thread producing it is still the latest one started, so a replaced
 * request reports nothing. The listener must be set before sending, or requests are dropped
 * without notice.
 */
package com.MeltaRa.network;

import android.content.Context;

import com.MeltaRa.device.SLDeviceInfo;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import javax.inject.Singleton;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NetworkModule implements Runnable {
    private static Logger LOGGER = LoggerFactory.getLogger(NetworkModule.class);
    /**
     * Timeout in milliseconds, used in run only for establishing the connection.
     */
    private static final long TIME_OUT = 30000L;
    //http verbs
    public static final String METHOD_GET = "GET";
    /**
     * sendRequest builds only GET and POST requests; any other of these verbs is logged as
     * unsupported, and nothing is sent or reported.
     */
    public static final String METHOD_POST = "POST";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_TRACE = "TRACE";


    private Context mContext;
    private SLDeviceInfo mSLDeviceInfo;

    /**
     * If this is null, sendRequest returns at once.
     */
    private NetworkModuleListener listener; // Only one class talks to this module at once.

    /**
     * Request most recently built by sendRequest; run reads it when it starts, and the cancel
     * methods abort it.
     */
    private HttpRequestBase currentHttpRequest;
    /**
     * Thread started for the latest request; run compares itself with this to decide whether its
     * result is still wanted.
     */
    private Thread currentThread;

    public NetworkModule(Context context) {
        mContext  = context;
        mSLDeviceInfo = new SLDeviceInfo(context);
    }

    /**
     * Sends a GET request the the specified URL
     * 
     * @param url
     */
    public void sendRequest(String url) {
        sendRequest(url, METHOD_GET);
    }

    /**
     * Sends an http request the the specified URL using the given http method
     * 
     * @param url
     * @param method
     */
    public void sendRequest(String url, String method) {
        // No sense in sending nothing to nobody
        if (listener == null || url == null) {
            // Returning here skips the abort below, so an earlier request keeps running.
            return;
        }
        // Aborting makes the older thread's execute or stream read fail; once currentThread is
        // reassigned below, that thread's result is no longer passed on.
        cancelExistingRequest();

        try {

            if (METHOD_GET.equals(method)) {
                // A malformed url makes new URI throw, which lands in the catch below and is
                // reported with code -1.
                currentHttpRequest = new HttpGet(new URI(url));
            } else if (METHOD_POST.equals(method)) {
                currentHttpRequest = new HttpPost(new URI(url));
            } else {
                LOGGER.error("attempted to send a request using an http method that does not exist or is not currently supported by the app");
                // By this point the earlier request has already been aborted, and the listener is
                // not told.
                return;
            }

            Map<String, String> infoTable = mSLDeviceInfo.getInfoTable();
            if(infoTable != null && infoTable.size() > 0) {
                if(currentHttpRequest != null) {
                    for (Map.Entry<String, String> infotableEntry : infoTable.entrySet()) {
                        // setHeader replaces any header of the same name, so each key is sent
                        // once.
                        currentHttpRequest.setHeader(infotableEntry.getKey(),infotableEntry.getValue());
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            e.printStackTrace();
            currentHttpRequest = null;
            if (listener != null) {
                // Failures before sending are reported synchronously on the caller's thread,
                // unlike results from run.
                listener.receiveResponse(null, e, -1);
            }
            return;
        }

        LOGGER.info("URL: " + url);

        // Send request
        currentThread = new Thread(this);
        // run executes on the new thread and reads currentHttpRequest there.
        currentThread.start();

    }

    private void cancelExistingRequest() {
        if (currentHttpRequest != null && !currentHttpRequest.isAborted()) {
            currentHttpRequest.abort();
        }
    }

    /**
     * No new thread is started here, so currentThread still matches the aborted request's thread,
     * and a failure it raises reaches the listener with -1.
     */
    public void cancelCurrent() {
        if (currentHttpRequest != null) {
            currentHttpRequest.abort();
        }
    }

    public void setListener(NetworkModuleListener listenerIn) {
        listener = listenerIn;
    }

    /**
     * Clears only when the given listener is the registered one, so an earlier owner cannot remove
     * a newer listener.
     */
    public void unregListener(NetworkModuleListener listen) {
        if (listener == listen) {
            listener = null;
        }
    }

    public void run() {
        DefaultHttpClient httpClient = null;
        InputStream in = null;
        try {
            // Allow up to 30 secs for connection
            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, new Long(TIME_OUT).intValue());
            httpClient = new DefaultHttpClient(httpParameters);
            // route through the platform's proxy setting, as Android's own DefaultHttpClient does
            httpClient.setRoutePlanner(new org.apache.http.impl.conn.ProxySelectorRoutePlanner(
                    httpClient.getConnectionManager().getSchemeRegistry(), java.net.ProxySelector.getDefault()));
            int statusCode = 0;

            // Use a local reference in case this is interrupted and nulled by
            // the foreground thread
            final HttpRequestBase obj = currentHttpRequest;
            try {
                HttpResponse response;
                if(httpClient instanceof HttpClient){
                    response = HttpInstrumentation.execute( (HttpClient) httpClient,obj);
                } else {
                    response = httpClient.execute(obj);
                }
                StatusLine status = response.getStatusLine();
                statusCode = status.getStatusCode();
                HttpEntity e = response.getEntity();

                // A reply without a body (e.g. 204) reaches the listener with a null stream
                if (e == null) {
                    // A reply without a body ends here; the outer finally still shuts the client
                    // down.
                    if (Thread.currentThread() == currentThread && listener != null) {
                        listener.receiveResponse(null, null, statusCode);
                    }
                    return;
                }

                // Process response
                in = e.getContent();
                try {
                    if (Thread.currentThread() == currentThread && listener != null) {
                        // The listener must read the stream inside receiveResponse, because it is
                        // closed in the finally right after the call returns.
                        listener.receiveResponse(in, null, statusCode);
                    }
                } catch (Exception ex) {
                    if (obj != null) {
                        // If the listener throws, the request is aborted and the exception
                        // rethrown to the outer catch, so the listener is called a second time
                        // with that exception and -1.
                        obj.abort();
                    }
                    throw ex;
                } finally {
                    try {
                        // Close the entity
                        in.close();
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception e) {
                // Any failure, including one caused by an abort, reaches the listener with a null
                // stream and status -1, but only from the current thread.
                if (Thread.currentThread() == currentThread && listener != null) {
                    listener.receiveResponse(null, e, -1);
                }
            }
        } finally {
            if (httpClient != null) {
                // A new client is made for every request, so its connection manager is shut down
                // here.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

}
