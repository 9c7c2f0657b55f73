/*
 * Records each callback the SDK makes on an M2MListener. Start, engagement-received and
 * not-available callbacks set flags, while errors, detections and opportunities are appended to
 * lists that the tests read after awaiting them.
 */
package com.nortafen.m2m;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Keeps what the SDK told the app. */
class RecordingListener implements M2MListener {
    /**
     * Volatile, so a write from another thread is seen by the test's polling loop.
     */
    volatile boolean started;
    volatile boolean engagementReceived;
    volatile boolean notAvailable;
    /**
     * CopyOnWriteArrayList lets tests read by size and index while callbacks add entries.
     */
    final List<JSONObject> errors = new CopyOnWriteArrayList<JSONObject>();
    final List<JSONObject> detections = new CopyOnWriteArrayList<JSONObject>();
    final List<JSONObject> opps = new CopyOnWriteArrayList<JSONObject>();

    @Override
    public void onStartM2MService() {
        started = true;
    }

    @Override
    public void onError(JSONObject error) {
        errors.add(error);
    }

    @Override
    public void onDetection(JSONObject detection) {
        detections.add(detection);
    }

    @Override
    public void engagementReceived() {
        engagementReceived = true;
    }

    /**
     * Dismissals are not recorded.
     */
    @Override
    public void engagementDismissed() {
    }

    @Override
    public void onAvailableOpps(JSONObject o) {
        opps.add(o);
    }

    @Override
    public void engagementNotAvailable() {
        notAvailable = true;
    }
}
