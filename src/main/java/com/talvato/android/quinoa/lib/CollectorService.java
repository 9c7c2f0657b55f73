/*
 * Service that, for each start command, logs a SERVICE_START event with the force-restart and
 * config-updated flags and then decides whether to turn on data gathering. enableGathering asks a
 * ServiceController for a status code. On 0 it calls enableAll on a new PeriodicServiceScheduler,
 * starts the visit detector with the current sensor config and starts ContinuousEventsService. The
 * other handled codes only trace, except for permission codes on a forced restart, which broadcast
 * to PermissionRevokedReceiver. Memory callbacks log events with heap limits, and destruction logs
 * SERVICE_DESTROY. The factory methods build new UserDataManager, ServiceController, scheduler and
 * visit detector objects per command, while the event logger and config provider are shared
 * singletons.
 */
package com.talvato.android.quinoa.lib;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.b_2;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;
import com.talvato.android.quinoa.lib.visit.VisitDetectorController;

import java.util.HashMap;
import java.util.Map;

public class CollectorService extends BaseService {

    /**
     * Both extras act as flags: startCommand checks only whether the key is present, so any value,
     * even false, counts as set.
     */
    public static final String EXTRA_CONFIG_UPDATED = "extra_config_updated";
    public static final String EXTRA_FORCE_RESTART = "extra_force_restart";

    @Override
    public void create() {
        // Nothing to set up.
    }

    @Override
    public void destroyService() {
        // Called from BaseService.onDestroy only on versions before Android P.
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.SERVICE_DESTROY, this.getClass(), "destroy");
    }

    @Override
    public void lowMemory() {
        // Starts from an empty map; logLowMemoryEvent adds the heap and memory-class entries.
        logLowMemoryEvent(EventTypes.LOW_MEMORY, new HashMap<String, String>());
    }

    @Override
    public void trimMemory(int level) {
        Map<String, String> metadata = new HashMap<>();
        // For example, level 80 is stored as the string "80" under memory_level.
        metadata.put("memory_level", String.valueOf(level));
        logLowMemoryEvent(EventTypes.TRIM_MEMORY, metadata);
    }

    @Override
    public void startCommand(Intent intent, int flags, int startId) {
        // A null intent leaves both flags false, which gives an ordinary, non-forced start.
        boolean forceRestart = intent != null && intent.hasExtra(EXTRA_FORCE_RESTART);
        boolean configUpdated = intent != null && intent.hasExtra(EXTRA_CONFIG_UPDATED);
        // When both extras are present only FORCE_RESTART is traced, but both flags still go into
        // the event metadata.
        if (forceRestart) {
            tracer.trace("Received FORCE_RESTART");
        } else if (configUpdated) {
            tracer.trace("Received CONFIG_UPDATED");
        }

        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put("force_restart", Boolean.toString(forceRestart));
        eventMetadata.put("update_components", Boolean.toString(configUpdated));
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.SERVICE_START, this.getClass(), "startCommand", eventMetadata);

        // Only forceRestart is passed on; configUpdated affects just the trace and the logged
        // metadata.
        enableGathering(forceRestart);
        // The work is handed off to other components, so the service stops once the latest
        // command is done.
        stopSelf(startId);
    }

    private void enableGathering(boolean forceRestart) {
        UserDataManager userDataManager = getUserDataManager();
        ServiceController serviceController = createServiceController(userDataManager);

        // Status codes returned by ServiceController.canStartService()
        int startStatus = serviceController.canStartService();
        // Code 0 is the only value that starts gathering, in the order scheduler, then visit
        // detector, then ContinuousEventsService; codes not compared in this chain fall through
        // with no trace.
        if (startStatus == 0) {
            tracer.traceProductionDebugLog("Enabling collector service for Quinoa SDK for user " + userDataManager.getUserId());
            PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler();
            periodicServiceScheduler.enableAll();
            startVisitDetector(forceRestart);
            startContinuousEventsDataCollection(forceRestart);
        } else if (startStatus == 2) {
            tracer.trace("Failed to enable collector service: Attempt to run on an old Android version."
                    + " Minimum supported version is " + BuildConfig.MIN_SUPPORTED_ANDROID_VERSION);
        } else if (startStatus == 8) {
            tracer.trace("No Email. NOT starting service.");
        } else if (startStatus == 5) {
            tracer.traceProductionDebugLog("Failed to enable collector service: Google Place Services not available");
        } else if (startStatus == 6 || startStatus == 7) {
            if (forceRestart) {
                tracer.trace("Permission with code " + startStatus + " was rejected. NOT starting service.");
                Intent permissionRevokedIntent = quinoaContext.createIntent(PermissionRevokedReceiver.class);
                quinoaContext.getContext().sendBroadcast(permissionRevokedIntent);
            } else {
                tracer.traceProductionDebugLog("Permission with code " + startStatus + " is not granted. NOT starting service.");
            }
        }
    }

    /**
     * Builds a new detector and controller per call and hands them the current sensor config,
     * which is null when the provider has no status result.
     */
    private void startVisitDetector(boolean forceRestart) {
        VisitDetectorController visitDetectorController = createVisitDetectorController();
        visitDetectorController.startVisitDetector(loadConfig(), forceRestart);
    }

    private void startContinuousEventsDataCollection(boolean forceRestart) {
        Intent intent = quinoaContext.createIntent(ContinuousEventsService.class);
        // The FORCE_RESTART action is set only for forced restarts. Otherwise
        // ContinuousEventsService gets the START action.
        if (forceRestart && intent != null) {
            intent.setAction("com.talvato.android.quinoa.lib.action.FORCE_RESTART");
        } else if (intent != null) {
            intent.setAction(ContinuousEventsService.ACTION_START);
        }
        quinoaContext.startService(intent);
    }

    private void logLowMemoryEvent(EventTypes eventType, Map<String, String> metadata) {
        // Adds max_memory, the heap ceiling in bytes from Runtime.maxMemory, and memory_class, the
        // per-app heap limit in megabytes from ActivityManager, to the caller's map in place.
        metadata.put("max_memory", String.valueOf(Runtime.getRuntime().maxMemory()));
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        metadata.put("memory_class", String.valueOf(activityManager.getMemoryClass()));
        // Goes through the overridable getGeneralEventLogger, while destroyService and
        // startCommand use INSTANCE directly.
        GeneralEventLogger generalEventLogger = getGeneralEventLogger();
        generalEventLogger.logNoLoc(eventType, this.getClass(), "logLowMemoryEvent", metadata);
    }

    VisitDetectorController createVisitDetectorController() {
        VisitDetector visitDetector = buildVisitDetector();
        return new VisitDetectorController(visitDetector);
    }

    GeneralEventLogger getGeneralEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }

    VisitDetector buildVisitDetector() {
        return VisitDetectorBuilder.build(quinoaContext);
    }

    SensorConfigSettings loadConfig() {
        ConfigProvider configProvider = ConfigProvider.INSTANCE;
        ConfigSettingsStatusResult configSettingsStatusResult = configProvider.getConfigSettingsStatusResult();
        // Returns null when ConfigProvider has no status result; that null is passed on to the
        // visit detector.
        return configSettingsStatusResult != null ? configSettingsStatusResult.getSensorConfigSettings() : null;
    }

    UserDataManager getUserDataManager() {
        return new UserDataManager(quinoaContext);
    }

    /**
     * Wires a ServiceController from the shared QuinoaContext, the given UserDataManager that the
     * caller also uses for the user id log, a new DeviceServices and a new PermissionChecker.
     */
    ServiceController createServiceController(UserDataManager userDataManager) {
        DeviceServices deviceServices = new DeviceServices(quinoaContext);
        PermissionChecker permissionChecker = new PermissionChecker(new PermissionUtils(), false);
        return new ServiceController(quinoaContext, userDataManager, deviceServices, permissionChecker);
    }

    /**
     * Each call builds a new scheduler with a new ScheduledServiceManager, notification manager
     * and DataCollectionVerification; the alarm manager and the other system object come from
     * QuinoaContext.
     */
    protected PeriodicServiceScheduler createPeriodicServiceScheduler() {
        AlarmManager alarmManager = quinoaContext.getAlarmManager();
        b_2 gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator());
        return new PeriodicServiceScheduler(quinoaContext, alarmManager, gcmNetworkManager, scheduledServiceManager, quinoaNotificationManager, new DataCollectionVerification(quinoaContext));
    }
}
