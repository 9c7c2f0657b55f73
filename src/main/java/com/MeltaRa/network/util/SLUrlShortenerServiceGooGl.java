/*
 * shortenUrl records the long URL, tells the listener it started, and sends a GET with a progress
 * dialog. The handler parses the JSON "id" and reports success or error together with the recorded
 * URL. mLongUrl holds only the latest call's URL, so every answer is reported with it. The client
 * is resumed at construction, so answers are handed over straight away until onPause is called.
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
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Shortens URLs with the Google URL shortener: GET {@code <conf_url_shortener_url>?longUrl=..}
 * answers {@code {"kind":"urlshortener#url","id":"<short url>","longUrl":".."}}.
 */
public class SLUrlShortenerServiceGooGl implements SLUrlShortnerService {

    private final String APP_GOOGL_SERVICEURL;

    private SLUrlShortnerListener mListenter;
    private NetworkClient mNetworkClient;
    private String mLongUrl;

    public SLUrlShortenerServiceGooGl(Context context, SLUrlShortnerListener listener) {
        mListenter = listener;
        APP_GOOGL_SERVICEURL = context.getString(R.string.conf_url_shortener_url);
        mNetworkClient = new NetworkClient(context, new MyNetworkHandler());
        // Resumed at once, unlike a fresh NetworkClient, so answers are not held.
        mNetworkClient.resume();
    }

    @Override
    public void shortenUrl(String longUrl) {
        mLongUrl = longUrl;
        // The started callback fires before the request is sent, even if encoding then fails.
        mListenter.onUrlShortnerStarted(mLongUrl);
        try {
            mNetworkClient.sendRequest(APP_GOOGL_SERVICEURL + "?longUrl=" + URLEncoder.encode(longUrl, "UTF-8"), true);
        } catch (UnsupportedEncodingException e) {
            mListenter.onUrlShortnerError(mLongUrl, e);
        }
    }

    private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler {

        public void handleNetworkFailure(String failureText, int HTTPReponseCode) {
            // The server's failure text is wrapped in a RuntimeException; the status code is not
            // passed on.
            mListenter.onUrlShortnerError(mLongUrl, new RuntimeException("Cannot retrieve short URL: " + failureText));
        }

        public void handleNetworkSuccess(InputStream responseStream) {
            String shortUrlRes;
            try {
                // A missing "id" makes getString throw JSONException, which is reported as an
                // error like a parse failure.
                shortUrlRes = readJson(responseStream).getString("id");
            } catch (Exception e) {
                mListenter.onUrlShortnerError(mLongUrl, e);
                return;
            }
            mListenter.onUrlShortnerSuccess(mLongUrl, shortUrlRes);
        }
    }

    /** Reads a JSON answer and closes its stream; the like manager reads its answers with it too. */
    static JSONObject readJson(InputStream responseStream) throws Exception {
        // Reads line by line and adds a newline after each line, which JSON parsing ignores. The
        // stream is closed even if reading fails, and invalid JSON throws from init.
        BufferedReader bf = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String s;
        try {
            while ((s = bf.readLine()) != null) {
                sb.append(s).append('\n');
            }
        } finally {
            responseStream.close();
        }
        return JSONObjectInstrumentation.init(sb.toString());
    }

    public void onPause() {
        mNetworkClient.pause();
    }

    public void onResume() {
        mNetworkClient.resume();
    }
}
