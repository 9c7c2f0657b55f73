/*
 * Sends requests without a progress dialog and turns each answer into listener calls. The client
 * starts paused and is not resumed here, so answers wait until resume() is called.
 */
package com.MeltaRa.network.util;

import android.content.Context;

import com.MeltaRa.R;
import com.MeltaRa.network.NetworkClient;

import java.io.InputStream;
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
            // The barcode is URL-encoded as UTF-8. The encoding exception cannot occur for UTF-8
            // in practice but is mapped to onError.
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

        /**
         * Every HTTP error or I/O exception becomes onError; the text and status code are ignored.
         */
        public void handleNetworkFailure(String failureText, int HTTPReponseCode) {
            mListener.onError();
        }

        public void handleNetworkSuccess(InputStream responseStream) {
            JSONObject json;
            try {
                // Uses the shortener's reader, which closes the stream; unreadable or invalid JSON
                // becomes onError.
                json = SLUrlShortenerServiceGooGl.readJson(responseStream);
            } catch (Exception e) {
                mListener.onError();
                return;
            }
            // Only status "ok" counts as success, and then a missing "likes" field is reported as
            // 0 by optInt. Any other status, or none, gives onLikeFailure.
            if ("ok".equals(json.optString("status"))) {
                mListener.onLikeSuccess();
                mListener.onLikeCountFinished(json.optInt("likes"));
            } else {
                mListener.onLikeFailure();
            }
        }
    }
}
