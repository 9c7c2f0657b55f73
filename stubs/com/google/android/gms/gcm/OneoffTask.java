// Stand-in for Play services GCM's OneoffTask with its shrunk builder: a task run once inside a window (seconds from now).
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    final long windowStart;
    final long windowEnd;

    OneoffTask(a_2 b) {
        super(b.serviceName, b.tag, b.updateCurrent, b.persisted, b.requiredNetwork, b.requiresCharging, b.extras);
        this.windowStart = b.windowStart;
        this.windowEnd = b.windowEnd;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    /** OneoffTask.Builder (shrunk name). */
    public static class a_2 {
        String serviceName;
        String tag;
        boolean updateCurrent;
        boolean persisted;
        int requiredNetwork;
        boolean requiresCharging;
        Bundle extras;
        long windowStart = -1;
        long windowEnd = -1;

        public a_2 a(Class<?> service) {
            serviceName = service.getName();
            return this;
        }

        public a_2 a(String tag) {
            this.tag = tag;
            return this;
        }

        /** requires charging */
        public a_2 b(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        /** persisted */
        public a_2 a(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        /** required network */
        public a_2 a(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        /** execution window in seconds */
        public a_2 a(long windowStart, long windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
            return this;
        }

        /** update current */
        public a_2 c(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public a_2 a(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /** build */
        public OneoffTask b() {
            if (windowStart < 0 || windowEnd < windowStart) {
                throw new IllegalArgumentException("A one-off task needs a valid execution window");
            }
            return new OneoffTask(this);
        }
    }
}
