// Stand-in for Play-services maps SupportMapFragment: a fragment showing the plain map stand-in, handed to callers once its view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends android.support.v4.a.j {

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(inflater.getContext());
        for (OnMapReadyCallback callback : mPending) {
            getMapAsync(callback);
        }
        mPending.clear();
        return mMap.mView;
    }

    /** The callback gets the map on the main thread once the map's view exists. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null) {
            mPending.add(callback);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
