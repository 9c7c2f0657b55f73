/*
 * Tests that one heartbeat run writes one event with type "heartbeat" to the general event files.
 * At API level 27 the heartbeat runs as a JobScheduler job, HeartbeatJobService, which also
 * records the last run and last successful run times for HeartbeatTask.TAG. At API level 21 it
 * runs as a Play-services task, HeartbeatGcmService. Both tests start from a started SDK with the
 * same small config and schedule work with enableAll.
 */
package com.talvato.android.quinoa.lib;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import com.talvato.android.quinoa.lib.heartbeat.*;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeartbeatTest {

    @Test
    public void scheduledHeartbeatJobRecordsEventAndRunTimes() throws Exception {
        Application app = SdkTestSupport.startedApp(27, config());
        Sense360Internal.createPeriodicServiceScheduler(new QuinoaContext(app)).enableAll();
        // The first pending job is used here, which SenseStartTest shows to be
        // HeartbeatJobService.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        final HeartbeatJobService service = Robolectric.buildService(HeartbeatJobService.class).create().get();

        // JobParameters are built directly from the pending job's id and extras, so the service
        // sees the job as it was scheduled.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // The job finishes asynchronously, and the count below is only reliable once it has.
        SdkTestSupport.await(() -> shadowOf(service).getIsJobFinished());

        assertTrue(heartbeatEvents(app) == 1);
        ScheduledServiceManager times = new ScheduledServiceManager(new QuinoaContext(app), new TimeHelper());
        // Both the last run time and the last successful run time are recorded once the job
        // succeeds.
        assertTrue(times.getLastExecutionTime(HeartbeatTask.TAG) > 0);
        assertTrue(times.getLastSuccessExecutionTime(HeartbeatTask.TAG) > 0);
    }

    @Test
    public void beforeJobSchedulerTheHeartbeatRunsAsPlayServicesTask() throws Exception {
        Application app = SdkTestSupport.startedApp(21, config());
        Sense360Internal.createPeriodicServiceScheduler(new QuinoaContext(app)).enableAll();

        // The task is found by its tag among the scheduled alarms and run until the service stops
        // itself.
        SdkTestSupport.runTask(app, HeartbeatGcmService.class, HeartbeatGcmService.TAG);

        assertEquals(1, heartbeatEvents(app));
    }

    private static SensorConfigSettings config() {
        SensorConfigSettings config = new SensorConfigSettings(42, "test");
        config.addGeneralSection(GeneralConfigType.VISIT_DETECTOR, Collections.singletonMap("debugLoggingEnabled", "true"));
        return config;
    }

    /** Heartbeat events in the SDK's general event files. */
    private static int heartbeatEvents(Application app) throws Exception {
        // The helper counts lines that contain the heartbeat type, across every file in the
        // directory. A missing directory counts as zero.
        int count = 0;
        File[] files = new File(app.getFilesDir(), "sense360_events/regular").listFiles();
        for (File file : files != null ? files : new File[0]) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.contains("\"type\":\"heartbeat\"")) {
                    count++;
                }
            }
        }
        return count;
    }
}
