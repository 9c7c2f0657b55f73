package com.MeltaRa.network;

import android.media.MediaPlayer;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.VideoView;

import com.MeltaRa.navDrawer.WebViewActivity;

/**
 * Handles custom views and geolocation prompts of the web view by handing the page
 * over to the browser, and reports the loading progress to the activity.
 */
public class SLWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final int OPEN_BROWSER_ERROR = 11;
    private WebViewActivity activity;
    private boolean bCustomViewOpen;
    private CustomViewCallback customViewCallback;
    private VideoView videoView;

    /**
     * @param activity the activity to set
     */
    public void setActivity(WebViewActivity activity) {

        this.activity = activity;
    }

    /**
     * @return the bCustomViewOpen
     */
    public boolean isCustomViewOpen() {

        return bCustomViewOpen;
    }

    @Override
    public void onHideCustomView() {

        super.onHideCustomView();
    }

    /**
     * Opens the original URL in the browser instead of showing the custom view.
     * @param view
     * @param callback
     */
    @Override
    public void onShowCustomView(View view,
            CustomViewCallback callback) {

        super.onShowCustomView(view, callback);
        activity.launchBrowserOnFailure(activity.getmOriginalURL(), OPEN_BROWSER_ERROR);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        cleanupVideoPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        cleanupVideoPlayer();
        return false;
    }

    public void cleanupVideoPlayer() {

        // close the video and hide the view.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        bCustomViewOpen = false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {

        // Geolocation is left to the browser, which asks the user itself
        callback.invoke(origin, false, false);
        activity.launchBrowserOnFailure(activity.getmOriginalURL(), OPEN_BROWSER_ERROR);
    }

    public void onProgressChanged(WebView view,
            int newProgress) {

        super.onProgressChanged(view, newProgress);
        activity.setValue(newProgress);
    }

}
