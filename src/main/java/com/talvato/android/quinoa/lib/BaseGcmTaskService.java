/*
 * Runs scheduled GCM tasks only while the SDK is started, and runs the tasks of one service
 * instance one at a time. Tasks arrive either through onRunTask from the network manager, or
 * through an intent with ACTION_INSTANT_RUN, which onStartCommand hands to an AsyncTask. Both
 * paths build new QuinoaContext and SdkManager objects and lock on the service. They skip all work
 * on Android P or later and call the subclass's runTask only if the SDK is started.
 * onInitializeTasks calls initializeTask to schedule the task again once the version, SDK, user id
 * and Play Services checks all pass.
 */
package com.talvato.android.quinoa.lib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.gcm.e;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * GcmTaskService that runs the logic in a synchronized background thread.
 *
 * To support the Instant Process we also override onStartCommand() and firstly checks
 * if the task is to be run instantly as dictated by the associated action
 */
public abstract class BaseGcmTaskService extends GcmTaskService {

    public static final String ACTION_INSTANT_RUN = "action_instant_run";

    /**
     * The tag is the runtime subclass's simple name, so each service logs under its own name.
     */
    protected final Tracer tracer = new Tracer(this.getClass().getSimpleName());

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // An init failure is traced, not thrown, so the service still finishes creating.
            initSense360();
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On P or later, or with a null intent, this start id is stopped at once. Otherwise only
        // the instant-run action is handled here, and any other intent goes to GcmTaskService.
        // START_NOT_STICKY tells the system not to restart the service after it is killed.
        if (intent != null && !ServiceController.isAndroidPOrLater()) {
            String action = intent.getAction();
            if (ACTION_INSTANT_RUN.equals(action)) {
                Bundle extras = intent.getExtras();
                runOnWorkerThread(extras, startId);
            } else {
                return super.onStartCommand(intent, flags, startId);
            }
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    void runOnWorkerThread(final Bundle extras, final int startId) {
        if (ServiceController.isAndroidPOrLater()) {
             tracer.traceWarning("Not running since on Android P.");
             stopSelf(startId);
        } else {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                private String className = BaseGcmTaskService.this.getClass().getSimpleName();

                @Override
                protected Void doInBackground(Void... params) {
                    tracer.trace("Running on non ui thread from " + className);
                    try {
                        // Uses the same monitor as onRunTask, so an instant run and a scheduled
                        // run never overlap on one service instance.
                        synchronized (BaseGcmTaskService.this) {

                            QuinoaContext quinoaContext = getQuinoaContext();
                            SdkManager sdkManager = getSdkManager(quinoaContext);

                            if (ServiceController.isAndroidPOrLater()) {
                                tracer.traceWarning("Not running since on Android P");
                            } else if (sdkManager.isSdkStarted()) {
                                runTask(new TaskParams(className, extras));
                            } else {
                                tracer.trace(className + " skipping execution because Sense360 is not started");
                            }
                        }
                    } catch (Exception e) {
                        tracer.traceError(e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread after doInBackground. stopSelf(startId) stops the
                    // service only if no newer start has arrived since.
                    stopSelf(startId);
                }
            };
            AsyncTaskInstrumentation.execute(task, new Void[0]);
        }
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        try {
            synchronized (this) {
                QuinoaContext quinoaContext = getQuinoaContext();
                SdkManager sdkManager = getSdkManager(quinoaContext);

                // Returning 0 (success) tells the network manager the task is done, so it is not
                // rescheduled.
                if (ServiceController.isAndroidPOrLater()) {
                    tracer.traceWarning("Not running since on Android P");
                    // success
                    return 0;
                } else if (sdkManager.isSdkStarted()
                        || taskParams.getTag().contains("LogDeviceInfoAndCheckSdkState")) {  // this task also runs while the SDK is stopped
                    // runTask's own result code is passed straight back to the network manager.
                    return runTask(taskParams);
                } else {
                    tracer.traceWarning("Skipping task execution because Sense360 is not started");
                }
            }
        } catch (Exception e) {
            tracer.traceError(e);
        } catch (IncompatibleClassChangeError e) {
            // IncompatibleClassChangeError is an Error, not an Exception, so it needs its own
            // catch and is wrapped before tracing. Both catches, and a stopped SDK, fall through
            // to return 2 (failure).
            tracer.traceError(new Exception(e));
        }
        // failure
        return 2;
    }

    public abstract int runTask(e taskParams);

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        try {
            QuinoaContext quinoaContext = getQuinoaContext();
            SdkManager sdkManager = getSdkManager(quinoaContext);
            UserDataManager userDataManager = getUserDataManager(quinoaContext);
            DeviceServices deviceServices = getDeviceServices(quinoaContext);

            if (ServiceController.isAndroidPOrLater()) {
                tracer.traceWarning("Reinitializing task: Not running since on Android P");
            } else if(ServiceController.isRunningOnProperAndroidVersion()
                && sdkManager.isSdkStarted()
                && userDataManager.hasUserId()
                && deviceServices.isGooglePlayServicesAvailable()) {
                    tracer.trace("Reinitializing task: Sense360 started");
                    initializeTask(quinoaContext);
            } else {
                // The warnings check version, then Play Services, then user id, which is not the
                // order of the condition above. The SDK is reported as not started only when the
                // other three pass.
                if (!ServiceController.isRunningOnProperAndroidVersion()) {
                    tracer.traceWarning("Reinitializing task: Not running on proper Android version");
                } else if (!deviceServices.isGooglePlayServicesAvailable()) {
                    tracer.traceWarning("Reinitializing task: Missing proper version of Google Play Services");
                } else if(!userDataManager.hasUserId()) {
                    tracer.traceWarning("Reinitializing task: Missing user id");
                } else {
                    tracer.traceWarning("Reinitializing task: Sense360 not started");
                }
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    void initSense360() {
        Sense360Internal.init(getApplicationContext());
    }

    /**
     * Each call creates a new wrapper around the application context. These non-private factories
     * can be overridden to supply other collaborators.
     */
    public QuinoaContext getQuinoaContext() {
        return new QuinoaContext(getApplicationContext());
    }

    public UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }

    SdkManager getSdkManager(QuinoaContext quinoaContext) {
        return new SdkManager(quinoaContext);
    }

    DeviceServices getDeviceServices(QuinoaContext quinoaContext) {
        return new DeviceServices(quinoaContext);
    }

    public abstract void initializeTask(QuinoaContext quinoaContext);

}
