package com.MeltaRa.network.util;

/**
 * Told when a URL shortening starts, succeeds or fails.
 */
public interface SLUrlShortnerListener {

    void onUrlShortnerStarted(String longUrl);

    void onUrlShortnerSuccess(String longUrl, String shortUrl);

    void onUrlShortnerError(String longUrl, Exception error);
}
