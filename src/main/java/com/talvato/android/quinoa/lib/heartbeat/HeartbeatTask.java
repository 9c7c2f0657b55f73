package com.talvato.android.quinoa.lib.heartbeat;

import com.talvato.android.quinoa.lib.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.Tracer;

/**
 * Generates a periodic heartbeat logging to aid with analysis.
 */
public class HeartbeatTask {
    /**
     * Key under which both execution times are saved. Every heartbeat service goes through this
     * class, so they all share it.
     */
    public static final String TAG = "HeartbeatTask";

    protected final Tracer tracer;
    private final HeartbeatLogger heartbeatLogger;
    private final ScheduledServiceManager scheduledServiceManager;

    public HeartbeatTask(HeartbeatLogger heartbeatLogger, ScheduledServiceManager scheduledServiceManager) {
        this.heartbeatLogger = heartbeatLogger;
        this.scheduledServiceManager = scheduledServiceManager;
        tracer = new Tracer(getClass().getSimpleName());
    }

    /**
     * Generates a periodic heartbeat logging for the running QuinoaApplication.
     *
     * @return Returns TRUE if the heartbeat was successfully logged, otherwise it returns FALSE.
     */
    public boolean doJob() {
        // The attempt time is saved even when logging fails or is disabled, so last-execution and
        // last-success times can differ.
        boolean success = heartbeatLogger.logHeartbeat();

        // Record execution time
        scheduledServiceManager.saveLastExecutionTime(TAG);

        if (success) {
            scheduledServiceManager.saveLastSuccessExecutionTime(TAG);
        }

        tracer.trace("Success: " + success);

        return success;
    }

    boolean getMockSuccess() {
        return true;
    }

}
