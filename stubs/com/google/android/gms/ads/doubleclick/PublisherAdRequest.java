// Stand-in for Google Play services' DFP ad request (ad service).
package com.google.android.gms.ads.doubleclick;

/** What a banner asks the ad service for. */
public class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
