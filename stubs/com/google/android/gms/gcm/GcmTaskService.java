// Stand-in for Play services GCM's GcmTaskService: runs a task delivered by the b_2 stand-in's alarm on a worker thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (SERVICE_ACTION_INITIALIZE.equals(intent.getAction())) {
            onInitializeTasks();
            stopSelf(startId);
        } else if (SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            final String tag = intent.getStringExtra(b_2.EXTRA_TAG);
            final Bundle extras = intent.getBundleExtra(b_2.EXTRA_EXTRAS);
            final boolean oneoff = intent.getBooleanExtra(b_2.EXTRA_ONEOFF, false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The returned code is dropped, so a task that returns RESULT_RESCHEDULE
                        // is not run again, unlike GCM, which reschedules it.
                        onRunTask(new TaskParams(tag, extras));
                        if (oneoff) {
                            b_2.a(GcmTaskService.this).a(tag, GcmTaskService.this.getClass());
                        }
                    } finally {
                        stopSelf(startId);
                    }
                }
            }, "GcmTask " + tag).start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams taskParams);
}
