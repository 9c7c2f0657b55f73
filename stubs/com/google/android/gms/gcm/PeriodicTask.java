// Stand-in for Play services GCM's PeriodicTask with its shrunk and plain builder names: a task repeated every period (seconds).
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    final long period;

    PeriodicTask(a_2 b) {
        super(b);
        this.period = b.period;
    }

    /** PeriodicTask.Builder (shrunk name). */
    public static class a_2 extends Task.Builder<a_2> {
        long period = -1;

        public a_2 setService(Class<?> service) {
            return a(service);
        }

        public a_2 setTag(String tag) {
            return a(tag);
        }

        /** period in seconds */
        public a_2 a(long period) {
            this.period = period;
            return this;
        }

        /** build */
        public PeriodicTask b() {
            if (period <= 0) {
                throw new IllegalArgumentException("A periodic task needs a period above zero");
            }
            return new PeriodicTask(this);
        }

        public PeriodicTask build() {
            return b();
        }
    }

    public static class Builder extends a_2 {
    }
}
