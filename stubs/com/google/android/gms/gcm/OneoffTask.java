// Stand-in for Play services GCM's OneoffTask with its shrunk builder: a task run once inside a window (seconds from now).
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    final long windowStart;
    final long windowEnd;

    OneoffTask(a_2 b) {
        super(b);
        this.windowStart = b.windowStart;
        this.windowEnd = b.windowEnd;
    }

    /** OneoffTask.Builder (shrunk name). */
    public static class a_2 extends Task.Builder<a_2> {
        long windowStart = -1;
        long windowEnd = -1;

        /** execution window in seconds */
        public a_2 a(long windowStart, long windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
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
