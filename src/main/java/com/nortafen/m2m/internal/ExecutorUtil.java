/*
 * Runs the SDK's background work on one shared cached thread pool, with a single scheduler thread
 * used only to delay hand-offs to that pool. Each task passes through guard, so a thrown error is
 * logged instead of escaping the worker thread. Deferred action handlers are taken out of State
 * and split by canExecute; the ready ones run in parallel and the caller waits until all have
 * finished.
 */
package com.nortafen.m2m.internal;

import android.content.Context;

import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background threads: network tasks, action handlers and delayed work.
 */
public final class ExecutorUtil {
    private static final String TAG = "inmarket." + ExecutorUtil.class.getSimpleName();

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * One thread is enough because each scheduled job only submits its runnable to the pool and
     * returns.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private ExecutorUtil() {
    }

    public static void execute(final Runnable runnable) {
        executor.execute(guard(runnable));
    }

    public static void executeTask(OkNetworkTask task) {
        execute(task);
    }

    public static void schedule(final Runnable runnable, int secs) {
        // After the delay the job goes through execute, so it runs guarded on the pool and not on
        // the scheduler thread.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                execute(runnable);
            }
        }, secs, TimeUnit.SECONDS);
    }

    /**
     * Runs the handlers queued in State (tapped/dismissed actions). Those that cannot run now
     * stay queued for the next time.
     */
    public static void executeDeferredActions(Context context) throws InterruptedException {
        State state = State.getInstance();
        List<ActionHandler> queued = state.getActionHandlers();
        // The queue is emptied before anything runs; handlers that cannot run yet are put back two
        // steps later and wait for a later call.
        state.clearActionHandlers();
        ActionHandlerContext handlerContext = new ActionHandlerContext().setContext(context.getApplicationContext());
        List<ActionHandler> runnable = new ArrayList<ActionHandler>();
        List<ActionHandler> later = new ArrayList<ActionHandler>();
        for (ActionHandler handler : queued) {
            (handler.canExecute(handlerContext) ? runnable : later).add(handler);
        }
        state.addActionHandlers(later);
        executeAndWait(handlerContext, runnable);
    }

    /**
     * Runs the handlers in parallel with the given context and returns when all have finished.
     */
    public static void executeAndWait(ActionHandlerContext handlerContext, List<ActionHandler> handlers) throws InterruptedException {
        List<Callable<Object>> calls = new ArrayList<Callable<Object>>();
        for (final ActionHandler handler : handlers) {
            // Each handler gets the same context before any of them starts.
            handler.setContext(handlerContext);
            calls.add(new Callable<Object>() {
                @Override
                public Object call() {
                    // Because guard catches everything, call never throws; each future from
                    // invokeAll holds null, and failures show only in the log.
                    guard(handler).run();
                    return null;
                }
            });
        }
        // Blocks the calling thread until every handler is done. An empty list returns at once,
        // and an interrupt while waiting is thrown to the caller.
        executor.invokeAll(calls);
    }

    private static Runnable guard(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Log.error(TAG, "Uncaught exception in " + runnable, t);
                }
            }
        };
    }
}
