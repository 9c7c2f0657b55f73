// Stand-in for Play-services maps Marker: a marker kept by the plain map stand-in.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    final String mTitle;
    final String mSnippet;
    boolean mVisible = true;
    boolean mInfoWindowShown;
    private final Runnable mOnChange;

    /**
     * In Play services, apps get markers from GoogleMap.addMarker; this public stub constructor
     * instead takes the options and the map's redraw callback.
     */
    public Marker(MarkerOptions options, Runnable onChange) {
        mPosition = options.getPosition();
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mOnChange = onChange;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mOnChange.run();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
        mOnChange.run();
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mOnChange.run();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
