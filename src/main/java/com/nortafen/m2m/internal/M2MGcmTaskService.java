/*
 * Keeps a periodic background task alive through GcmNetworkManager, and each run repeats the
 * service's post-initialisation work via M2MServiceUtil. scheduleTask may be called directly or
 * from onInitializeTasks, which reschedules only when the loaded M2MSvcConfig has the keep-alive
 * flag on.
 */
package com.nortafen.m2m.internal;

import android.content.Context;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

public class M2MGcmTaskService extends GcmTaskService {

    private static final String TASK_TAG = "m2m_gcm_queue_service_periodic";


    /**
     * Schedules the periodic task run by {@link M2MGcmTaskService}, cancelling any task
     * already scheduled under the same tag first.
     * @param context Application context
     */
    public static void scheduleTask(Context context) {
        Log.info(TASK_TAG, "scheduling gcm task");
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);

        // Cancelling under the same tag first means repeated calls leave a single task rather than
        // stacking duplicates.
        gcmNetworkManager.cancelTask(TASK_TAG, M2MGcmTaskService.class);

        PeriodicTask periodicTask = new PeriodicTask.Builder()
                .setTag(TASK_TAG)
                .setService(M2MGcmTaskService.class)
                .a(3600L)
                .build();
        gcmNetworkManager.schedule(periodicTask);
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        // The library calls this when its scheduled tasks were cleared, so the config is reloaded
        // from the application context to decide whether to restore the task.
        if(M2MSvcConfig.load(getApplicationContext()).isGcmKeepAliveEnabled()) {
            Log.info(TASK_TAG, "initializing gcm task");
            scheduleTask(getApplicationContext());
        }else{
            Log.info(TASK_TAG, "gcm task skipped, flag off");
        }
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        Log.info(TASK_TAG, "running gcm task");
        M2MServiceUtil.onInitSuccess2(getApplicationContext());
        // Zero is GcmNetworkManager.RESULT_SUCCESS, so a run is never reported as failed or
        // retried.
        return 0;
    }
}
