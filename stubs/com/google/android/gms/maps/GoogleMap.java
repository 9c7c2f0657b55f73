// Stand-in for Play-services maps GoogleMap: a plain map that keeps its markers and camera, draws them as dots and calls back on marker taps.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private OnMarkerClickListener mMarkerClickListener;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    final MapCanvas mView;

    GoogleMap(Context context) {
        mView = new MapCanvas(context);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            public void run() {
                mView.invalidate();
            }
        });
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            mTarget = update.target;
        }
        if (update.zoom != null) {
            mZoom = update.zoom;
        }
        mView.invalidate();
    }

    /** No animation here: the camera takes the new place at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Screen position of a place at the current camera, centre of the view = camera target. */
    float[] toScreen(LatLng p) {
        // Play services uses a Web Mercator projection, but this stub maps degrees linearly on
        // both axes, so latitudes far from the equator land closer together than on a real map. At
        // zoom 2, one degree is 256*4/360 ≈ 2.84 px.
        double pxPerDegree = 256 * Math.pow(2, mZoom) / 360;
        return new float[] {(float) (mView.getWidth() / 2 + (p.longitude - mTarget.longitude) * pxPerDegree),
                (float) (mView.getHeight() / 2 - (p.latitude - mTarget.latitude) * pxPerDegree)};
    }

    final class MapCanvas extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mRadius;

        MapCanvas(Context context) {
            super(context);
            mRadius = 8 * context.getResources().getDisplayMetrics().density;
            setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE0));
            mPaint.setTextSize(3 * mRadius / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Marker m : mMarkers) {
                if (!m.isVisible()) {
                    continue;
                }
                float[] xy = toScreen(m.getPosition());
                mPaint.setColor(Color.rgb(0xD0, 0x30, 0x30));
                canvas.drawCircle(xy[0], xy[1], mRadius, mPaint);
                if (m.isInfoWindowShown() && m.getTitle() != null) {
                    mPaint.setColor(Color.BLACK);
                    canvas.drawText(m.getTitle(), xy[0] + mRadius * 2, xy[1], mPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Unlike Play services, gestures do nothing here: every event is consumed and only a
            // finger lift is checked for a marker, so the map never pans or zooms by touch.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            // the visible marker nearest to the tap, within twice its radius
            Marker hit = null;
            double best = 2 * mRadius;
            for (Marker m : mMarkers) {
                float[] xy = toScreen(m.getPosition());
                double d = Math.hypot(event.getX() - xy[0], event.getY() - xy[1]);
                if (m.isVisible() && d <= best) {
                    hit = m;
                    best = d;
                }
            }
            if (hit != null && (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(hit))) {
                // default behaviour: centre on the marker and open its info window
                moveCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
                hit.showInfoWindow();
            }
            return true;
        }
    }
}
