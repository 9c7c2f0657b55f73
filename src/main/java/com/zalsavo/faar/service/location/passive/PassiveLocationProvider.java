/*
 * Subscribes to passive location updates through a PassiveScheduler and passes usable fixes to a
 * single consumer. start, stop, pause and setMinTimestamp are synchronized and depend on the
 * started flag. Fixes come back through onFix, which drops any fix older than minTimestamp or with
 * accuracy worse than 450 before passing it on.
 */
package com.zalsavo.faar.service.location.passive;

import com.gimbal.logging.Logger;
import com.gimbal.logging.LoggerFactory;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.provider.LocationConsumer;
import com.zalsavo.faar.service.location.provider.LocationProvider;

import java.util.ArrayList;
import java.util.List;

public class PassiveLocationProvider implements LocationProvider {
    private static final Logger logger = LoggerFactory.getLogger(PassiveLocationProvider.class.getName());
    private final PassiveScheduler scheduler;
    private LocationConsumer consumer;
    private boolean started;
    long minTimestamp;

    public PassiveLocationProvider(PassiveScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void setConsumer(LocationConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final boolean onFix(LocationFix fix) {
        // With minTimestamp 5000, a fix stamped 4999 is dropped. Accuracy 450.0 passes and 450.1
        // does not. onFix returns false in every case.
        if (fix.timestamp < minTimestamp) {
            // Fix is older than the minimum timestamp; ignored.
        } else if (fix.accuracy > 450.0F) {
            // Fix is too coarse to use; ignored.
        } else {
            if (consumer != null) consumer.onLocationFix(fix);
        }

        return false;
    }

    @Override
    public final synchronized void start() {
        if (!started) {
            requestUpdates();
            started = true;
        }
    }

    private void requestUpdates() {
        List<String> list = new ArrayList<String>();
        list.add("passive");
        // Asks for the "passive" provider with a 1 ms interval and registers this object as the
        // callback for fixes.
        scheduler.requestLocationUpdates(1L, this, list);
    }

    @Override
    public final synchronized void stop() {
        if (started) {
            scheduler.removeLocationUpdates();
            started = false;
        }
    }

    @Override
    public final synchronized void setMinTimestamp(long minTimestamp) {
        // Has an effect only while started: updates are requested again before the new bound is
        // stored.
        if (started) {
            requestUpdates();
            this.minTimestamp = minTimestamp;
        }
    }

    @Override
    public final synchronized void pause() {
        // Unlike stop, pause leaves started set to true, so a later start() does not request
        // again; setMinTimestamp does request again.
        if (started) {
            scheduler.removeLocationUpdates();
        }
    }
}
