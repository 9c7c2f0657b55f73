/*
 * Shortens a long URL through the bit.ly v3 shorten API and reports the outcome to a listener.
 * shortenUrl builds a GET query carrying the login, API key and long URL, tells the listener that
 * work started, and sends the query through a NetworkClient. The inner handler parses the JSON
 * reply and calls back with success or error. The long URL is kept in a field so callbacks can
 * name it, so overlapping calls all report the newest URL.
 */
package com.MeltaRa.network.util;

import android.content.Context;

import com.MeltaRa.R;
import com.MeltaRa.network.NetworkClient;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SLUrlShortnerServiceBitLy implements SLUrlShortnerService {

    /**
     * Both values are read from string resources at construction.
     */
    private final String APP_BITLY_APIKEY;
    private final String APP_BITLY_LOGIN;
    private static final String APP_BITLY_SERVICEURL = "https://api.bit.ly/v3/shorten";


    private SLUrlShortnerListener mListenter;
    private NetworkClient mNetworkClient;
    private String       mLongUrl;


    public SLUrlShortnerServiceBitLy(Context context, SLUrlShortnerListener listener) {
        mListenter     = listener;
        APP_BITLY_APIKEY        = context.getString(R.string.conf_bity_token);
        APP_BITLY_LOGIN         = context.getString(R.string.conf_bity_login);
        mNetworkClient        = new NetworkClient(context, new MyNetworkHandler());
        mNetworkClient.resume();
    }

    @Override
    public void shortenUrl(String longUrl) {
        mLongUrl = longUrl;
        String requestUrl = getRequestUrl(longUrl);
        mListenter.onUrlShortnerStarted(mLongUrl);
        mNetworkClient.sendRequest(requestUrl, true);
    }

    private String getRequestUrl(String longUrl) {
        StringBuffer reqUrl = new StringBuffer(APP_BITLY_SERVICEURL);
        // Each value is percent-encoded, so reserved characters in the long URL such as & or ?
        // cannot split the query.
        return reqUrl.append('?')
                .append("format=json")
                .append("&login=" + percentEncodeRfc3986(APP_BITLY_LOGIN))
                .append("&apiKey=" + percentEncodeRfc3986(APP_BITLY_APIKEY))
                .append("&longUrl=" + percentEncodeRfc3986(longUrl)).toString();
    }

    private String percentEncodeRfc3986(String string) {
        String x = "";
        // Null or blank input yields an empty string, which leaves that parameter empty.
        if (string == null || "".equalsIgnoreCase(string.trim())) {
            return x;
        }
        else {
            try {
                // URLEncoder gives "a+b*c%7E" for "a b*c~"; the replacements turn it into
                // "a%20b%2Ac~", the RFC 3986 form.
                x = URLEncoder.encode(string, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
            } catch (UnsupportedEncodingException e) {
                // Java guarantees UTF-8 support, but if this is reached the raw string is used
                // unencoded.
                x = string;
            }
        }
        return x;
    }

    private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler {

        public void handleNetworkFailure(String failureText, int HTTPReponseCode) {
            try {
                // The failure text and code are dropped in favour of a generic exception, and
                // exceptions thrown by the listener are swallowed.
                mListenter.onUrlShortnerError(mLongUrl, new RuntimeException("Cannot retrieve short URL"));
            } catch (Exception e) {
            }
        }

        public void handleNetworkSuccess(InputStream responseStream) {
            String shortUrlRes = null;


            try {
                // read in the response and build response String
                InputStreamReader in = new InputStreamReader(responseStream, "UTF-8");
                BufferedReader bf = new BufferedReader(in, 8);
                StringBuilder sb = new StringBuilder();
                String s = null;
                while ((s = bf.readLine()) != null) {
                    // readLine strips line endings, so each line gets a newline back.
                    sb.append(s + "\n");
                }
                String responseString = sb.toString();

                // close the connection
                if (responseStream != null) {
                    responseStream.close();
                }

                JSONObject json = JSONObjectInstrumentation.init(responseString);

                int statusCode = json.getInt("status_code");
                // The JSON body carries its own status_code; anything other than 200 becomes an
                // error even though the HTTP request itself succeeded.
                if (HttpURLConnection.HTTP_OK != statusCode) {
                    throw new RuntimeException("Bit.ly status code: " + statusCode);
                }


                JSONObject data = json.getJSONObject("data");
                // A missing data or url key throws JSONException, which is passed to
                // onUrlShortnerError.
                shortUrlRes = data.getString("url");

            } catch (Exception e) {
                mListenter.onUrlShortnerError(mLongUrl, e);
                return;
            }
            try {
                // Called outside the parsing try, so an exception from the listener is swallowed
                // rather than also reported as an error.
                mListenter.onUrlShortnerSuccess(mLongUrl, shortUrlRes);
            } catch (Exception e) {
            }
        }

    } // end class

    public void onPause() {
        mNetworkClient.pause();
    }

    public void onResume() {
        mNetworkClient.resume();
    }

}
