package com.nortafen.m2m.internal;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class M2MWebViewClient extends WebViewClient {
    private static final String logTag = "inmarket."+M2MWebViewClient.class.getSimpleName();
    /**
     * notifyListeners looks up methods by name on this interface.
     */
    private static final Class listenerClass = M2MWebViewClientListener.class;
    private List<M2MWebViewClientListener> listeners;
    /**
     * False from onPageStarted until onPageFinished; while false, every navigation is left to the
     * WebView.
     */
    private boolean pageFinished;
    private Handler handler;
    private M2MWebView webView;

    public M2MWebViewClient(M2MWebView webView) {
        pageFinished = false;
        this.listeners = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());
        this.webView = webView;
    }

    public M2MWebViewClient addListener(M2MWebViewClientListener listener)  {
        updateListener(listener, true);
        return this;
    }

    public void removeListener(M2MWebViewClientListener listener) {
        updateListener(listener, false);
    }

    /**
     * The change is posted rather than applied, so a listener added before a later-posted
     * notification is already registered when that notification runs; the lock only guards the
     * post.
     */
    private void updateListener(M2MWebViewClientListener listener, boolean registered) {
        synchronized (listeners) {
            handler.post(() -> setListenerRegistered(registered, listener));
        }
    }

    /**
     * A duplicate add is ignored, and removing an absent listener does nothing.
     */
    private void setListenerRegistered(boolean registered, M2MWebViewClientListener listener) {
        if (registered) {
            if (! listeners.contains(listener)) {
                listeners.add(listener);
            }
        } else {
            listeners.remove(listener);
        }
    }

    /**
     * Every argument must be non-null, and its runtime class must equal the declared parameter
     * type, because getMethod matches exact classes; onError, for example, is looked up with
     * M2MError and M2MWebView. An unknown name or a mismatch only prints a stack trace, and no
     * listener is called.
     */
    private synchronized void notifyListeners(String methodName, Object... args) {
        // get objects as classes
        Class[] params = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = args[i].getClass();
            Log.mainLogger.debug(logTag, "Class for method " + methodName + ": " + params[i].getSimpleName());
        }
        // invoke method
        try {
            Method method = listenerClass.getMethod(methodName, params);
            handler.post(() -> invokeListeners(method, args));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main looper; an exception from one listener is printed and the rest are still
     * called.
     */
    private void invokeListeners(Method method, Object[] args) {
        synchronized (listeners) {
            for (M2MWebViewClientListener listener : listeners) {
                try {
                    method.invoke(listener, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean notHandled = false;
        Intent intent = null;
        boolean dismissWebApp = false;
        Log.mainLogger.debug(logTag, "Pre finished "+url);
        synchronized (this) {
            if (pageFinished == false)
                return notHandled;
        }

        android.util.Log.v(logTag, "in shouldOverrideUrlLoading for url: " + url);
        // Web links are not loaded here; listeners get willSendRequestWithUrl and decide what to
        // do with them.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            notifyListeners("willSendRequestWithUrl", webView, url);
            notHandled = true;
        }

        else if (url.startsWith("m2m://")) {
            notHandled = true;
            M2mURI uri = M2mURI.parse(url);
            android.util.Log.d(logTag, " host " + uri.getType());

            if (uri.getType() == M2mURI.Type.INTERSTITIAL) {
                List<String> pathSegments = uri.getPathSegments();
                String path = pathSegments.get(0);

                if (path != null) {
                    android.util.Log.d(logTag, "path " + uri.getPathSegments().get(0));
                    if (path.equalsIgnoreCase("didFinishPreload")) {
                        webView.setState(M2MWebView.State.PRELOADCOMPLETE);
                        notifyListeners("preloadCompleted", webView);
                    } else if (path.equalsIgnoreCase("didFinishPrepareToShow")) {
                        M2MWebView.startAdTracking();
                        notifyListeners("show", webView);
                    } else if (path.equalsIgnoreCase("didFinishLoad")) {
                        notifyListeners("loadFinished", webView);
                    } else if (path.equalsIgnoreCase("didFinishShow")) {
                        webView.setState(M2MWebView.State.SHOWING);
                        State.getInstance().setLastMessage(null);
                        webView.payload = null;
                    } else if (path.equalsIgnoreCase("didFinishUnload")) {
                        // CLEAN lets load fetch the ad URL again, and the notification lets
                        // pending reset and unload listeners finish.
                        webView.setState(M2MWebView.State.CLEAN);
                        notifyListeners("removeM2MWebViewActivity", webView);
                    } else if (path.equalsIgnoreCase("didFinishHide")) {
                        // On hide, tracking stops and unloading begins. An optional url query
                        // parameter is fired as a separate VIEW intent without the
                        // dismiss_on_success extra.
                        M2MWebView.stopAdTracking();
                        notifyListeners("beginUnload", webView);
                        if (uri.hasQueryParams() && uri.getQueryParam("url") != null) {
                            Intent hideIntent = new Intent(Intent.ACTION_VIEW);
                            hideIntent.setData(Uri.parse(uri.getQueryParam("url")));
                            notifyListeners("fireIntent", webView, hideIntent);
                        }
                    } else if (path.equalsIgnoreCase("openBrowser")) {
                        String url2 = uri.getQueryParam("url");
                        String dismissWebAppString = uri.getQueryParam("dismissWebApp");
                        // dismissWebApp=true, compared ignoring case, begins unloading before the
                        // browser intent for url is fired.
                        if (dismissWebAppString != null && dismissWebAppString.equalsIgnoreCase("true")) {
                            notifyListeners("beginUnload", webView);
                        }
                        if (url2 != null) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                        }
                    } else if (path.equalsIgnoreCase("click")){
                        String clickAction = uri.getQueryParam("target");
                        String url2 = uri.getQueryParam("url");
                        // A missing target or url switches on the empty string and falls to the
                        // default case, so no intent is built; browser_close and deeplink also ask
                        // for the web app to be dismissed once the intent succeeds.
                        switch(clickAction == null || url2 == null ? "" : clickAction){
                            case "browser_close":
                                dismissWebApp = true;
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                                break;
                            case "deeplink":
                                dismissWebApp = true;
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                                break;
                            case "browser":
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                                break;
                            default:
                                android.util.Log.d(logTag, "unhandled click_action "+clickAction);
                                break;
                        }
                    } else if (path.equals("range")){
                        notifyListeners("rangeBeacons", webView);
                    } else {
                        android.util.Log.d(logTag, "unhandled");
                    }
                }
            } else if (uri.getType() == M2mURI.Type.BEACONS)
                notifyListeners("rangeBeacons", webView);

            // Intents from openBrowser and click reach listeners carrying the dismiss flag;
            // openBrowser always sends false.
            if (intent != null) {
                android.util.Log.v(logTag, "Putting boolean extra");
                intent.putExtra("dismiss_on_success", dismissWebApp);
                notifyListeners("fireIntent", webView, intent);
            }

        } else if (url.startsWith("about")) {
        } else {
            // Other schemes are left to the WebView, but if M2mURI.isIntentHandled accepts them as
            // a VIEW intent, listeners are told to begin unloading.
            Uri uri = Uri.parse(url);
            Intent clickIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (M2mURI.isIntentHandled(view.getContext(), clickIntent))
                notifyListeners("beginUnload", webView);
        }

        return notHandled;
    }
    /**
     * Lets M2MWebView.load signal a page that is already set up, since onPageFinished will not run
     * again for it.
     */
    void notifyLoadFinished(){
        notifyListeners("loadFinished",webView);
    }

    @Override
    public synchronized void onPageFinished(WebView view, String url) {
        // Opens shouldOverrideUrlLoading to the page's messages; setting SETUPCOMPLETE also clears
        // preloadRequested.
        pageFinished = true;
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        Date now = new Date();
        String strDate = sdfDate.format(now);

        Log.mainLogger.debug(logTag, "finished loading " + url+ " at " + strDate);
        webView.setState(M2MWebView.State.SETUPCOMPLETE);
        this.notifyListeners("loadFinished", webView);
        super.onPageFinished(view, url);
    }

    @Override
    public synchronized void onPageStarted(WebView view, String url, Bitmap facIcon) {
        // Each new page load closes the gate and moves the state back to INITIALIZING.
        pageFinished = false;
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        Date now = new Date();
        String strDate = sdfDate.format(now);

        Log.mainLogger.debug(logTag, "started loading " + url+" at "+strDate);
        webView.setState(M2MWebView.State.INITIALIZING);
        super.onPageStarted(view, url, facIcon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        super.onReceivedError(view, errorCode, description, failingUrl);
        android.util.Log.e(logTag, "Received Error for url  "+failingUrl + " error : code "+errorCode+"error message: "+description);
        // Wraps the error code and description in an M2MError for listeners' onError, which reset
        // uses to finish early.
        notifyListeners("onError", new M2MError(errorCode,description),webView);
    }
    @TargetApi(23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The API 23 form of the same report, built from the request URL and the error object.
        super.onReceivedError(view, request, error);

        android.util.Log.e(logTag, "Received Error for url  "+request.getUrl().toString() + " error : code "+error.getErrorCode()+"error message: "+error.getDescription());
        notifyListeners("onError", new M2MError(error.getErrorCode(),error.getDescription().toString()),webView);
    }
}
