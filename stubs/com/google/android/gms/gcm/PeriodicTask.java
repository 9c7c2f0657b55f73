// Stand-in for Play services GCM's PeriodicTask with its shrunk and plain builder names: a task repeated every period (seconds).
package com.google.android.gms.gcm;

import android.os.Bundle;

public class PeriodicTask extends Task {
    final long period;

    PeriodicTask(a_2 b) {
        super(b.serviceName, b.tag, b.updateCurrent, b.persisted, b.requiredNetwork, b.requiresCharging, b.extras);
        this.period = b.period;
    }

    public long getPeriod() {
        return period;
    }

    /** PeriodicTask.Builder (shrunk name). */
    public static class a_2 {
        String serviceName;
        String tag;
        boolean updateCurrent;
        boolean persisted;
        int requiredNetwork;
        boolean requiresCharging;
        Bundle extras;
        long period = -1;

        public a_2 a(Class<?> service) {
            serviceName = service.getName();
            return this;
        }

        public a_2 setService(Class<?> service) {
            return a(service);
        }

        public a_2 a(String tag) {
            this.tag = tag;
            return this;
        }

        public a_2 setTag(String tag) {
            return a(tag);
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

        /** period in seconds */
        public a_2 a(long period) {
            this.period = period;
            return this;
        }

        /** update current */
        public a_2 c(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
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
