// Stand-in for Play services GCM's Task: what a scheduled task runs and with which settings.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    final String serviceName;
    final String tag;
    final boolean updateCurrent;
    final boolean persisted;
    final int requiredNetwork;
    final boolean requiresCharging;
    final Bundle extras;

    Task(Builder<?> b) {
        // Only a null tag or service is rejected here, while Play services also rejects a tag
        // longer than 100 characters.
        if (b.serviceName == null || b.tag == null) {
            throw new IllegalArgumentException("A task needs a service and a tag");
        }
        this.serviceName = b.serviceName;
        this.tag = b.tag;
        this.updateCurrent = b.updateCurrent;
        this.persisted = b.persisted;
        this.requiredNetwork = b.requiredNetwork;
        this.requiresCharging = b.requiresCharging;
        this.extras = b.extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }

    /** Task.Builder: the settings both task builders share, under their shrunk setter names. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        String serviceName;
        String tag;
        boolean updateCurrent;
        boolean persisted;
        int requiredNetwork;
        boolean requiresCharging;
        Bundle extras;

        public B a(Class<?> service) {
            serviceName = service.getName();
            return (B) this;
        }

        public B a(String tag) {
            this.tag = tag;
            return (B) this;
        }

        /** requires charging */
        public B b(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return (B) this;
        }

        /** persisted */
        public B a(boolean persisted) {
            this.persisted = persisted;
            return (B) this;
        }

        /** required network */
        public B a(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return (B) this;
        }

        /** update current */
        public B c(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return (B) this;
        }
    }
}
