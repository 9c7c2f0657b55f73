// Stand-in for Play-services maps MarkerOptions: position, title and snippet of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng mPosition;
    String mTitle;
    String mSnippet;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
