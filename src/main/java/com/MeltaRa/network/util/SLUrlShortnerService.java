package com.MeltaRa.network.util;

/**
 * A service that turns a long URL into a short one and reports to its SLUrlShortnerListener.
 */
public interface SLUrlShortnerService {

    void shortenUrl(String longUrl);

    void onPause();

    void onResume();
}
