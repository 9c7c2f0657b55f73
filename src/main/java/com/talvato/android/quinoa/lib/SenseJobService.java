/*
 * Base for the SDK's JobScheduler jobs. onStartJob stores the application context and then, on
 * Android P and later, stops the whole SDK and declines the job. It also declines when the SDK is
 * not started. Otherwise it runs doWork on a new thread named after the subclass and returns true,
 * so the system holds the job until the subclass calls jobFinished.
 */
package com.talvato.android.quinoa.lib;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;

/**
 * Base of the SDK's JobScheduler jobs: runs {@link #doWork(JobParameters)} on a worker thread
 * while the SDK is started; the work ends the job with jobFinished.
 */
public abstract class SenseJobService extends JobService {

    protected Tracer tracer = new Tracer(getClass().getSimpleName());

    @Override
    public boolean onStartJob(final JobParameters params) {
        try {
            Sense360Internal.init(getApplicationContext());
            if (ServiceController.isAndroidPOrLater()) {
                Sense360Internal.stop(getApplicationContext());
                // Returning false tells JobScheduler the job is already done; stop has also
                // cancelled the SDK's scheduled work.
                return false;
            }
            if (!new SdkManager(getQuinoaContext()).isSdkStarted()) {
                tracer.traceWarning("Skipping job because Sense360 is not started");
                return false;
            }
        } catch (Exception e) {
            tracer.traceError(e);
            // Any exception during the checks is logged and the job declined.
            return false;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doWork(params);
                } catch (Exception e) {
                    tracer.traceError(e);
                    // The subclass calls jobFinished itself on success. Here it is called only
                    // after an exception, with false so the job is not rescheduled.
                    jobFinished(params, false);
                }
            }
        }, getClass().getSimpleName()).start();
        // True means the work goes on in the thread, and the job stays held until jobFinished.
        return true;
    }

    public abstract void doWork(JobParameters params);

    protected QuinoaContext getQuinoaContext() {
        return new QuinoaContext(getApplicationContext());
    }

    /**
     * Null while no config is saved.
     */
    protected SensorConfigSettings loadConfig(QuinoaContext quinoaContext) {
        ConfigSettingsStatusResult result = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        return result != null ? result.getSensorConfigSettings() : null;
    }
}
