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
 * Sends a like of a barcode to the like service: GET {@code <conf_like_url>?barcode=..} answers
 * {@code {"status":"ok","barcode":"..","likes":<count>}}.
 */
public class SLLikeManager {

    public interface LikeListener {
        void onLikeSuccess();

        void onLikeFailure();

        void onLikeCountFinished(int likeCount);

        void onError();
    }

    private final String mLikeUrl;
    private final LikeListener mListener;
    private final NetworkClient mNetworkClient;

    public SLLikeManager(Context context, LikeListener listener) {
        mListener = listener;
        mLikeUrl = context.getString(R.string.conf_like_url);
        mNetworkClient = new NetworkClient(context, new MyNetworkHandler());
    }

    public void like(String barcode) {
        try {
            mNetworkClient.sendRequest(mLikeUrl + "?barcode=" + URLEncoder.encode(barcode, "UTF-8"), false);
        } catch (UnsupportedEncodingException e) {
            mListener.onError();
        }
    }

    public void resume() {
        mNetworkClient.resume();
    }

    public void pause() {
        mNetworkClient.pause();
    }

    private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler {

        public void handleNetworkFailure(String failureText, int HTTPReponseCode) {
            mListener.onError();
        }

        public void handleNetworkSuccess(InputStream responseStream) {
            JSONObject json;
            try {
                BufferedReader bf = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String s;
                while ((s = bf.readLine()) != null) {
                    sb.append(s).append('\n');
                }
                responseStream.close();
                json = JSONObjectInstrumentation.init(sb.toString());
            } catch (Exception e) {
                mListener.onError();
                return;
            }
            if ("ok".equals(json.optString("status"))) {
                mListener.onLikeSuccess();
                mListener.onLikeCountFinished(json.optInt("likes"));
            } else {
                mListener.onLikeFailure();
            }
        }
    }
}
