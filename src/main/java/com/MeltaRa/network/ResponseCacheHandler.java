/*
 * Installs and manages the platform HTTP response cache, forwarding onCreate, onStop and a check
 * of the default cache to an inner helper. newInstance returns null below API level 14, so callers
 * must check for null before calling anything.
 */
package com.MeltaRa.network;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Bundle;

import com.MeltaRa.coresdk.AndroidVersionHelper;

import java.io.File;
import java.io.IOException;
import java.net.ResponseCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseCacheHandler {


    private static Logger LOGGER = LoggerFactory.getLogger(ResponseCacheHandler.class);
    private Context mContext           = null;
    private HttpResponseCacheHandler mResponseCacheHandler = null;


    public static ResponseCacheHandler newInstance(Context context) {
        if(AndroidVersionHelper.getAndroidVesion() >= 14) {
            return new ResponseCacheHandler(context);
        }
        return null;
    }

    private ResponseCacheHandler(Context context) {
        mContext            = context;
        mResponseCacheHandler    = new HttpResponseCacheHandler();
    }

    public void onCreate(Bundle savedInstanceState) {
        mResponseCacheHandler.onCreate(savedInstanceState);
    }

    public void onStop() {
        mResponseCacheHandler.onStop();
    }

    public boolean isResponseCacheDefaultPresent() {
        return mResponseCacheHandler.isDefault();
    }

    // Only used on API level 14 and above
     private class HttpResponseCacheHandler {

        public void onCreate(Bundle savedInstanceState) {
            // Install a 10 MB HTTP response cache in the app's cache directory
            try {
                // The cache lives in an "http" subfolder of the app's cache directory.
                File httpCacheDir = new File(mContext.getCacheDir(), "http");
                // Maximum size is 1024 * 1024 * 10 = 10,485,760 bytes.
                HttpResponseCache.install(httpCacheDir, 1024 * 1024 * 10);
            } catch (IOException e) {
                // Failure is only logged, and no cache is installed.
                LOGGER.info("HTTP response cache installation failed:" + e);
            }
        }

        public void onStop() {
            // getInstalled returns null if installation failed or never ran, hence the check.
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                // flush writes pending entries to the file system.
                cache.flush();
            }
        }

        public boolean isDefault() {
            ResponseCache dflt =  ResponseCache.getDefault();
            // True when any ResponseCache is the default, not only the one installed here.
            return dflt != null;
        }
    }
}
