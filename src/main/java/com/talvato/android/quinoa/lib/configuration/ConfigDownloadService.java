/*
 * Background task that fetches the remote sensor configuration, or only logs device info and
 * checks SDK state, depending on how the task was scheduled. runTask reads the testing feature and
 * the mode from the task parameters and stops when no user id is stored. It records the execution
 * time for regular runs, then hands a ConfigDownloader to a ConfigSettingsLoader. Afterwards it
 * broadcasts the outcome for testing runs or marks the log-only event as triggered. The
 * package-private get/create methods build each collaborator fresh, and most of them read the
 * quinoaContext field that runTask assigns.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.e;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.ConfigDownloadedReceiver;
import com.talvato.android.quinoa.lib.EventTriggerByIntervalController;
import com.talvato.android.quinoa.lib.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.UserDataManager;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;

import java.io.File;
import java.util.Collections;

public class ConfigDownloadService extends BaseGcmTaskService {

    public static final String TAG = "ConfigDownloadService";
    public static final String LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG = "LogDeviceInfoAndCheckSdkState";

    /**
     * Assigned at the start of each runTask; notifyDownloadCompleted, getDownloader, getLoader,
     * getUserDataManager and getScheduledServiceManager all read it, so none of them may run
     * before that assignment.
     */
    private QuinoaContext quinoaContext;

    /**
     * Uses the same directory and file name that getLoader passes to ConfigSettingsLoader, so the
     * two must change together.
     */
    public static File getConfigFilePath(QuinoaContext quinoaContext) {
        return new File(quinoaContext.getFilesDirectoryPath(), "sense-config.json");
    }

    @Override
    public void initializeTask(QuinoaContext quinoaContext) {
        // Works from the quinoaContext argument, not the field, which is only set inside runTask.
        tracer.trace("Google Play Services or app is updated: rescheduling all services");
        PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler(quinoaContext);
        periodicServiceScheduler.enableAll();
    }

    // Returns 0 on success and 2 on failure (GCM task result codes).
    @Override
    public int runTask(e taskParams) {
        Bundle extras = taskParams.b();
        // Stays null unless the extras carry a TestingFeatureType; a non-null value marks a
        // testing run, which turns tracing on, bypasses the region check and reports back by
        // broadcast.
        TestingFeatureType testingFeatureType = null;
        if (extras != null) {
            testingFeatureType = (TestingFeatureType) extras.get("extra_testing_feature");
        }

        Tracer.setEnabled(testingFeatureType != null);

        // Log-only mode is chosen when the string from taskParams.a() contains the log-device-info
        // tag; it changes what the downloader does and keeps the execution time from being saved.
        boolean logDeviceInfoOnly = taskParams.a().contains(LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG);
        tracer.trace(logDeviceInfoOnly ? "Starting Logging Device Info" : "Starting Downloading Config");

        // Must come before getUserDataManager, which builds from this field.
        quinoaContext = getQuinoaContext();
        UserDataManager userDataManager = getUserDataManager();
        if (!userDataManager.hasUserId()) {
            tracer.traceWarning("Missing user id - skipping execution");
            return 2;
        }

        if (testingFeatureType == null && !logDeviceInfoOnly) {
            // Only plain scheduled config downloads record their last execution time; testing and
            // log-only runs leave it untouched.
            getScheduledServiceManager(getTimeHelper()).saveLastExecutionTime(TAG);
        }

        boolean result;
        // Outside the United States with no testing feature, nothing is downloaded, yet result is
        // true, so the task returns 0 and a log-only run still reaches setTriggered.
        if (userDataManager.getIsInUnitedStates() || testingFeatureType != null) {
            ConfigSettingsLoader loader = getLoader();
            ConfigDownloader configDownloader = getDownloader(logDeviceInfoOnly);
            // A testing feature id of 0 stands for none, matching
            // ConfigDownloadRequest.hasTestingFeature.
            result = loader.download(userDataManager.getUserId(),
                    testingFeatureType != null ? testingFeatureType.getId() : 0, configDownloader);
        } else {
            tracer.trace("Not fetching config. Region not authorized.");
            result = true;
        }

        // Testing runs broadcast whether or not the download succeeded; the event trigger is
        // marked only after a successful log-only run.
        if (testingFeatureType != null) {
            notifyDownloadCompleted(testingFeatureType, result);
        } else if (logDeviceInfoOnly && result) {
            getEventTriggerController(quinoaContext, getTimeHelper()).setTriggered(LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG);
        }

        return result ? 0 : 2;
    }

    private void notifyDownloadCompleted(TestingFeatureType testingFeature, boolean result) {
        // The receiver gets the success flag and the same feature object under the extra key
        // runTask read it from.
        Intent intent = new Intent(getApplicationContext(), ConfigDownloadedReceiver.class);
        intent.putExtra("extra_success", result);
        intent.putExtra("extra_testing_feature", testingFeature);
        quinoaContext.getContext().sendBroadcast(intent);
    }

    ConfigDownloader getDownloader(boolean logDeviceInfoAndCheckSdkState) {
        // The empty callback list is copied into the downloader, so no statusChanged calls happen
        // unless addCallback is used on it.
        return new ConfigDownloader(Collections.<ConfigUpdateCallback>emptyList(), quinoaContext,
                new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator()),
                new SdkManager(quinoaContext), logDeviceInfoAndCheckSdkState);
    }

    ConfigSettingsLoader getLoader() {
        File targetLocation = new File(quinoaContext.getFilesDirectoryPath());
        AlarmManager alarmManager = quinoaContext.getAlarmManager();
        com.google.android.gms.gcm.b_2 gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        ConfigFileReader configFileReader = new ConfigFileReader();
        TimeHelper timeHelper = new TimeHelper();
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator());
        // This scheduler and notification manager are separate instances from those
        // createPeriodicServiceScheduler builds; they share only the context.
        PeriodicServiceScheduler periodicServiceScheduler = new PeriodicServiceScheduler(quinoaContext, alarmManager, gcmNetworkManager,
                new ScheduledServiceManager(quinoaContext, timeHelper), quinoaNotificationManager, new DataCollectionVerification(quinoaContext));
        return new ConfigSettingsLoader(quinoaContext, new ConfigFileWriter(), periodicServiceScheduler, quinoaNotificationManager,
                targetLocation, "sense-config.json");
    }

    UserDataManager getUserDataManager() {
        return new UserDataManager(quinoaContext);
    }

    TimeHelper getTimeHelper() {
        return new TimeHelper();
    }

    ScheduledServiceManager getScheduledServiceManager(TimeHelper timeHelper) {
        return new ScheduledServiceManager(quinoaContext, timeHelper);
    }

    /**
     * Takes the context as a parameter, which lets initializeTask call it without the field being
     * set.
     */
    PeriodicServiceScheduler createPeriodicServiceScheduler(QuinoaContext quinoaContext) {
        AlarmManager alarmManager = quinoaContext.getAlarmManager();
        com.google.android.gms.gcm.b_2 gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator());
        return new PeriodicServiceScheduler(quinoaContext, alarmManager, gcmNetworkManager, scheduledServiceManager, quinoaNotificationManager, new DataCollectionVerification(quinoaContext));
    }

    EventTriggerByIntervalController getEventTriggerController(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        return new EventTriggerByIntervalController(quinoaContext, timeHelper);
    }
}
