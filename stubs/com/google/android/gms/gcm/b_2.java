// Stand-in for Play services GCM's GcmNetworkManager (shrunk name): hands each task on to Android's AlarmManager, which starts the task's service.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class b_2 {
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";
    static final String EXTRA_ONEOFF = "oneoff";

    final Context context;

    protected b_2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static b_2 a(Context context) {
        return new b_2(context);
    }

    /** Schedules a task; an existing task with the same tag stays unless the task says to update it. */
    public synchronized void a(Task task) {
        Intent intent = taskIntent(context, task.serviceName, task.tag);
        if (!task.updateCurrent && PendingIntent.getService(context, requestCode(task.tag), intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            return;
        }
        intent.putExtra(EXTRA_TAG, task.tag);
        if (task.extras != null) {
            intent.putExtra(EXTRA_EXTRAS, task.extras);
        }
        intent.putExtra(EXTRA_ONEOFF, task instanceof OneoffTask);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode(task.tag), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // requiredNetwork, requiresCharging and persisted are never read, so a task runs with or
        // without network or charging, and its alarm ends at reboot even when persisted, unlike
        // GCM.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = SystemClock.elapsedRealtime();
        if (task instanceof PeriodicTask) {
            long periodMs = ((PeriodicTask) task).period * 1000L;
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, now + periodMs, periodMs, pendingIntent);
        } else {
            OneoffTask oneoff = (OneoffTask) task;
            if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME, now + oneoff.windowStart * 1000L,
                        (oneoff.windowEnd - oneoff.windowStart) * 1000L, pendingIntent);
            } else {
                // Before API 19 this stub fires at the window start and ignores the window end,
                // while GCM honours the whole window.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, now + oneoff.windowStart * 1000L, pendingIntent);
            }
        }
    }

    /** Cancels the task with this tag run by this service. */
    public synchronized void a(String tag, Class<?> service) {
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode(tag), taskIntent(context, service.getName(), tag),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    static Intent taskIntent(Context context, String serviceName, String tag) {
        return new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK).setClassName(context, serviceName)
                .addCategory("tag:" + tag);
    }

    static int requestCode(String tag) {
        return tag.hashCode();
    }
}
