// Stand-in for Play services' ActivityRecognition (shrunk name): keeps the update requests; results reach the app through each request's PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.f;

import java.util.LinkedHashMap;
import java.util.Map;

public final class a_2 {

    /** The activity recognition API (shrunk name). */
    public static final com.google.android.gms.common.api.a_2 a = new com.google.android.gms.common.api.a_2("ActivityRecognition.API");

    /** The activity recognition calls (ActivityRecognitionApi, shrunk name). */
    public static final Api b = new Api();

    private a_2() {
    }

    public static final class Api {
        private final Map<PendingIntent, Long> requests = new LinkedHashMap<>();

        Api() {
        }

        /**
         * requestActivityUpdates: results for the client's app go to the pending intent about every
         * detectionIntervalMillis.
         */
        public synchronized void a(f client, long detectionIntervalMillis, PendingIntent pendingIntent) {
            requests.put(pendingIntent, detectionIntervalMillis);
        }

        /**
         * removeActivityUpdates.
         */
        public synchronized void a(f client, PendingIntent pendingIntent) {
            requests.remove(pendingIntent);
        }

        /**
         * The pending intents that currently receive results, with their intervals.
         */
        public synchronized Map<PendingIntent, Long> getRequests() {
            return new LinkedHashMap<>(requests);
        }
    }
}
