/*
 * Base for started services that run each start command on one background thread. onCreate
 * initializes Sense360Internal and builds the tracer and QuinoaContext. Only before Android P does
 * it also start a HandlerThread whose Looper feeds a ServiceHandler, and then it calls the
 * subclass's create. onStart and onStartCommand post the intent, flags and startId as a Message,
 * and handleMessage calls startCommand only while the SDK is started, otherwise it stops the
 * service. The memory and destroy callbacks forward to the abstract hooks with tracing; on P or
 * later the start and memory callbacks stop the SDK or return early instead.
 */
package com.talvato.android.quinoa.lib;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Default starter class for a Service.
 */
public abstract class BaseService extends Service {

    /**
     * A handler object wrapping a background thread
     */
    private volatile ServiceHandler serviceHandler;
    /**
     * Set together with serviceHandler in onCreate and quit in onDestroy; it stays null when
     * onCreate skipped the thread on P or later or failed before reaching it.
     */
    private volatile Looper serviceLooper;

    /**
     * Assigned in onCreate, so it is null if createTracer was never reached; the catch in onCreate
     * checks for that.
     */
    protected Tracer tracer;
    protected QuinoaContext quinoaContext;

    protected abstract void create();

    protected abstract void destroyService();

    protected abstract void lowMemory();

    protected abstract void trimMemory(int level);

    protected abstract void startCommand(Intent intent, int flags, int startId);

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            initSense360();
            tracer = createTracer();
            quinoaContext = createQuinoaContext();

            if (!ServiceController.isAndroidPOrLater()) {
                // The thread name includes the concrete subclass name, for example
                // Service[CollectorService].
                HandlerThread thread = new HandlerThread("Service[" + getClass().getSimpleName() + "]");
                thread.start();

                // Get the HandlerThread's Looper and use it for our Handler
                serviceLooper = thread.getLooper();
                // create() runs after the handler exists, so a subclass's setup can already post
                // work to the background thread.
                serviceHandler = new ServiceHandler(serviceLooper);
                create();
            }
        } catch (Exception e) {
            if (tracer != null) {
                tracer.traceError(e);
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Same guard as onStartCommand, so both start paths refuse work on P or later, where
        // onCreate never created serviceHandler for processOnStart to use.
        if (ServiceController.isAndroidPOrLater()) {
            Sense360Internal.stop(getApplicationContext());
            return;
        }

        // This legacy path has no flags, so 0 is passed and reaches startCommand as the flags
        // value.
        processOnStart(intent, 0, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ServiceController.isAndroidPOrLater()) {
            Sense360Internal.stop(getApplicationContext());
            return START_NOT_STICKY;
        }

        processOnStart(intent, flags, startId);

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless there are pending start intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceLooper != null) {
                // Quitting the looper ends the HandlerThread and discards messages still queued,
                // so pending commands never reach startCommand.
                serviceLooper.quit();
            }
            tracer.trace("Received onDestroy");
            // destroyService() runs only where create() ran, on versions before Android P.
            if (!ServiceController.isAndroidPOrLater()) {
                destroyService();
            }
        } catch (Exception e) {
            tracer.traceError(e);
        } finally {
            // super.onDestroy runs in finally so the framework callback completes even when
            // destroyService throws.
            super.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        try {
            // On P or later the hooks are skipped, but the finally block still calls super.
            if (ServiceController.isAndroidPOrLater()) {
                return;
            }

            tracer.trace("Received onLowMemory");
            lowMemory();
        } catch (Exception e) {
            tracer.traceError(e);
        } finally {
            super.onLowMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            if (ServiceController.isAndroidPOrLater()) {
                return;
            }

            tracer.trace("Received onTrimMemory: " + level);
            trimMemory(level);
        } catch (Exception e) {
            tracer.traceError(e);
        } finally {
            super.onTrimMemory(level);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; these services work only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Nested class to handle asynchronous service operations in the background.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Runs on the HandlerThread, and the message carries what processOnStart packed:
                // obj is the intent, arg1 the flags and arg2 the startId.
                SdkManager sdkManager = getSdkManager(quinoaContext);
                if (!ServiceController.isAndroidPOrLater() && sdkManager.isSdkStarted()) {
                    startCommand((Intent) msg.obj, msg.arg1, msg.arg2);
                } else {
                    tracer.traceWarning("SDK is in stopped state but service was started. Stopping...");
                    // stopSelf() without an id stops the service even if later start commands are
                    // still queued.
                    stopSelf();
                }
            } catch (Exception e) {
                tracer.traceError(e);
                stopSelf();
            }
        }
    }

    /**
     * Called on the main thread; the queue keeps commands in arrival order and the single thread
     * handles them one at a time.
     */
    private void processOnStart(Intent intent, int flags, int startId) {
        // For each command to the service call a message to the service looper/thread
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = flags;
        msg.arg2 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    public void initSense360() {
        Sense360Internal.init(getApplicationContext());
    }

    public QuinoaContext createQuinoaContext() {
        return new QuinoaContext(getApplicationContext());
    }

    protected QuinoaContext getQuinoaContext() {
        return quinoaContext;
    }

    Tracer createTracer() {
        return new Tracer(getClass().getSimpleName());
    }

    SdkManager getSdkManager(QuinoaContext context) {
        return new SdkManager(context);
    }

    Looper getServiceLooper() {
        return serviceLooper;
    }

    void setServiceLooper(Looper serviceLooper) {
        this.serviceLooper = serviceLooper;
    }

    Tracer getTracer() {
        return tracer;
    }
}
