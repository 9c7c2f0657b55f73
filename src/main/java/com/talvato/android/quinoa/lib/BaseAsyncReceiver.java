/*
 * Moves broadcast handling off the main thread. receive() calls goAsync() to keep the broadcast
 * pending, then starts a worker that runs the subclass's receiveAsync and finishes the pending
 * result. Workers for the same concrete receiver class run one at a time because they lock on that
 * class object.
 */
package com.talvato.android.quinoa.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * BaseAsyncReceiver represents a "thread-safe"/"synchronous" broadcast receiver.
 */
public abstract class BaseAsyncReceiver extends BaseReceiver {

    public BaseAsyncReceiver(String tag) {
        super(tag);
    }

    @Override
    public void receive(final Context context, final Intent intent) {
        // goAsync needs API 11. On older versions the broadcast is ignored and receiveAsync is
        // never called.
        if (Build.VERSION.SDK_INT >= 11) {
            final BroadcastReceiver.PendingResult result = goAsync();
            Thread receiverThread = createWorkerThread(context, intent, result);
            receiverThread.start();
        }
    }

    Thread createWorkerThread(final Context context, final Intent intent, final BroadcastReceiver.PendingResult pendingResult) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locks on the runtime subclass, so two broadcasts to one receiver type run
                    // one after another while different subclasses can run at the same time.
                    synchronized (BaseAsyncReceiver.this.getClass()) {
                        receiveAsync(context, intent);
                    }
                } catch (Exception e) {
                    tracer.traceError(e);
                } finally {
                    // Finishing here ends the broadcast even when receiveAsync throws, so it is
                    // not left pending.
                    pendingResult.finish();
                }
            }
        });
    }

    /**
     * Subclasses should implement this method to handle receiveAsync receives in
     * a separate thread.
     */
    public abstract void receiveAsync(Context context, Intent intent);
}
