/*
 * Runs the continuous-event recording service. In create it builds a ContinuousEventsController
 * whose recorder writes JSON event items asynchronously into size-capped continuous files. Each
 * start command then starts, force-restarts or stops that controller. The controller field is
 * shared by startCommand and destroyService, and both dereference it, so they depend on create
 * having run first. Every start attempt reloads the sensor configuration and builds a fresh
 * AppContext, and if the controller still reports not started afterwards, the service stops
 * itself.
 */
package com.talvato.android.quinoa.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.BuilderFactory;
import com.talvato.android.quinoa.lib.components.ConfigSectionComparatorBuilder;
import com.talvato.android.quinoa.lib.components.ContinuousConfigSectionComparator;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.events.ContinuousEventsController;
import com.talvato.android.quinoa.lib.events.EventItemFile;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemFileManagerPersistent;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemIdGenerator;
import com.talvato.android.quinoa.lib.events.EventItemRecorder;
import com.talvato.android.quinoa.lib.events.EventItemRecorderAsync;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.EventItemWriterJson;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Service that starts/stops {@link ContinuousEventsController}, based on the Intent that is used to
 * start it.
 */
public class ContinuousEventsService extends BaseService {
    /**
     * Only ACTION_START can begin collection from the stopped state; the other actions are acted
     * on only while the controller is already started.
     */
    public static final String ACTION_START = "com.talvato.android.quinoa.lib.action.START";
    public static final String ACTION_STOP = "com.talvato.android.quinoa.lib.action.STOP";
    public static final String ACTION_FORCE_RESTART = "com.talvato.android.quinoa.lib.action.FORCE_RESTART";
    /**
     * In kilobytes; multiplied by 1024 when the continuous file limit is built, so the default
     * limit is 1,024,000 bytes.
     */
    private static final int DEFAULT_MAX_CONTINUOUS_FILE_SIZE_KB = 1000;

    private ContinuousEventsController continuousEventsController = null;

    @Override
    public void create() {
        // Built once per service instance and reused by every later command, so the recorder
        // inside it keeps the AppContext that was current at this moment.
        continuousEventsController = createContinuousEventsController();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks Android to recreate the service after it is killed, and the system
        // then delivers a null Intent, which startCommand handles as the restart case.
        return START_STICKY;
    }

    @Override
    public void startCommand(Intent intent, int flags, int startId) {
        UserDataManager userDataManager = getUserDataManager();

        // restart
        if (intent == null) {
            // A null intent means the system restarted the sticky service, so permissions are
            // checked again before collection resumes.
            tracer.trace("Restarting...");

            int permissionStatus = createServiceController(userDataManager).canStartService();
            // The revoked case broadcasts to PermissionRevokedReceiver and shuts down. Any other
            // status goes on to a normal, non-forced start attempt.
            if (isPermissionRevoked(permissionStatus)) {
                tracer.trace("Runtime permission was revoked. Stopping and notifying...");
                quinoaContext.getContext().sendBroadcast(quinoaContext.createIntent(PermissionRevokedReceiver.class));
                stopDataCollectionAndService();
                return;
            } else {
                tryToStartContinuousEventsDataCollection(userDataManager, false);
            }
        } else if (ACTION_START.equals(intent.getAction())) {
            tracer.trace("Starting data collection");
            tryToStartContinuousEventsDataCollection(userDataManager, false);
        } else if (continuousEventsController.isStarted()){
            if (ACTION_STOP.equals(intent.getAction())) {
                tracer.trace("Stopping data collection");
                stopDataCollectionAndService();
            } else {
                // Any action here other than FORCE_RESTART is treated as a plain start request
                // with forceStart false.
                boolean forceRestart = ACTION_FORCE_RESTART.equals(intent.getAction());
                tryToStartContinuousEventsDataCollection(userDataManager, forceRestart);
            }
        } else {
            tracer.trace("Received bad action or continuous events collection is not started. Stopping everything...");
            stopDataCollectionAndService();
        }
    }

    @Override
    protected void destroyService() {
        // Stops the controller without calling stopSelf, because the service is already being
        // destroyed.
        continuousEventsController.stopDataCollection();
    }

    @Override
    public void lowMemory() {
        // The map passed in must be mutable, because logLowMemoryEvent adds memory figures to it.
        logLowMemoryEvent(EventTypes.LOW_MEMORY, new HashMap<String, String>());
    }

    @Override
    public void trimMemory(int level) {
        Map<String, String> map = new HashMap<>();
        // level is the value Android passes to the trim-memory callback, stored as text under
        // memory_level.
        map.put("memory_level", String.valueOf(level));
        logLowMemoryEvent(EventTypes.TRIM_MEMORY, map);
    }

    /**
     * Starts collecting continuous events and stops the service if the controller
     * could not be started.
     */
    void tryToStartContinuousEventsDataCollection(UserDataManager userDataManager, boolean forceStart) {
        startContinuousEventsDataCollection(userDataManager, forceStart);
        // The outcome is read back from the controller rather than returned by the start call, so
        // a missing configuration or any other reason for not starting ends the service the same
        // way.
        if (!continuousEventsController.isStarted()) {
            tracer.trace("No continuous events loaded. Stopping...");
            stopDataCollectionAndService();
        }
    }

    private void startContinuousEventsDataCollection(UserDataManager userDataManager, boolean forceStart) {
        SensorConfigSettings configuration = loadConfig();
        // With no configuration loaded, the AppContext carries configId -1, and the null
        // configuration is still handed to the controller.
        int configId = configuration != null ? configuration.getConfigId() : -1;

        AppContext appContext = createAppContext(configId, userDataManager);

        continuousEventsController.startDataCollection(configuration, appContext, forceStart);
    }

    private void stopDataCollectionAndService() {
        continuousEventsController.stopDataCollection();
        stopSelf();
    }

    private void logLowMemoryEvent(EventTypes eventType, Map<String, String> data) {
        // maxMemory is in bytes. getMemoryClass is the per-app heap limit in megabytes.
        data.put("max_memory", String.valueOf(Runtime.getRuntime().maxMemory()));
        data.put("memory_class", String.valueOf(((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()));
        // logNoLoc only writes LOW_MEMORY and TRIM_MEMORY events when debug logging is enabled in
        // the visit detector config section, since only ERROR and FUSED_LOCATION bypass that flag.
        getGeneralEventLogger().logNoLoc(eventType, getClass(), "logLowMemoryEvent", data);
    }

    private boolean isPermissionRevoked(int permissionStatus) {
        // These two values returned by ServiceController.canStartService are the only ones treated
        // as revoked; every other status lets the restart proceed.
        return permissionStatus == 6 ||
                permissionStatus == 7;
    }

    SensorConfigSettings loadConfig() {
        // Returns null when the provider has no status result yet, which callers turn into
        // configId -1.
        ConfigSettingsStatusResult result = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        if (result != null) {
            return result.getSensorConfigSettings();
        }
        return null;
    }

    ContinuousEventsController createContinuousEventsController() {
        EventItemFileDirectory eventItemFileDirectory = new EventItemFileDirectory(quinoaContext.getEventDirectory(EventItemTypes.REGULAR));

        // The config value is in kilobytes; for example, a configured 500 gives 512,000 bytes. The
        // persistent file manager is keyed "ContinuousEventsController", keeping its state
        // separate from the general logger's "VisitDetector" files.
        int maxContinuousEventSize =
                ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.EVENT_UPLOAD, "maxContinuousFileSizeKb", DEFAULT_MAX_CONTINUOUS_FILE_SIZE_KB).intValue() * 1024;
        EventItemFile eventItemFile = new EventItemFile(
                eventItemFileDirectory,
                EventItemFileTypes.CONTINUOUS,
                new EventItemFileManagerPersistent(quinoaContext, "ContinuousEventsController"),
                maxContinuousEventSize,
                0);
        EventItemRecorder eventItemRecorder = new EventItemRecorder(
                eventItemFile,
                new EventItemWriterJson(new TimeHelper(), new EventItemIdGenerator(), new DeviceServices(quinoaContext)),
                getAppContext());
        EventItemRecorderAsync eventItemRecorderAsync = new EventItemRecorderAsync(eventItemRecorder);

        BuilderFactory builderFactory = new BuilderFactory();
        ConfigSectionComparatorBuilder configSectionComparatorBuilder = new ConfigSectionComparatorBuilder();
        ContinuousConfigSectionComparator configSectionComparator =
                new ContinuousConfigSectionComparator(configSectionComparatorBuilder);
        // Recording goes through the async wrapper, so events the controller emits are written off
        // the caller's thread.
        return new ContinuousEventsController(quinoaContext, builderFactory, configSectionComparator, eventItemRecorderAsync);
    }

    private AppContext getAppContext() {
        SensorConfigSettings configuration = loadConfig();
        int configId = configuration != null ? configuration.getConfigId() : -1;
        return createAppContext(configId, getUserDataManager());
    }

    ServiceController createServiceController(UserDataManager userDataManager) {
        DeviceServices deviceServices = new DeviceServices(quinoaContext);
        PermissionChecker permissionChecker = new PermissionChecker(new PermissionUtils(), false);
        return new ServiceController(quinoaContext,
                userDataManager, deviceServices, permissionChecker);
    }

    UserDataManager getUserDataManager() {
        return new UserDataManager(quinoaContext);
    }

    AppContext createAppContext(int configId, UserDataManager userDataManager) {
        String appUserId = userDataManager.getUserId();
        // All events recorded with this context are tagged with the CONTINUOUS parent event type,
        // and the ad id and limit-ad-tracking flag come from the same UserDataManager as the user
        // ids.
        return new AppContext.Builder(configId, quinoaContext.getAppId(), quinoaContext.getAppVersion(),
                appUserId, ParentEventTypes.CONTINUOUS)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                .build();
    }

    GeneralEventLogger getGeneralEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }
}
