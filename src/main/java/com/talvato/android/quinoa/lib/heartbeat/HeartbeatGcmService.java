/*
 * Runs one heartbeat each time the scheduled task fires: runTask logs a service-start event,
 * builds a HeartbeatLogger and then a HeartbeatTask around it through the package-level factory
 * methods, runs the task once and turns its boolean result into a task result code. Fresh
 * collaborators are built on every run. The config and app-context helpers stand apart from
 * runTask, which does not call them.
 */
package com.talvato.android.quinoa.lib.heartbeat;

import com.google.android.gms.gcm.e;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.GeneralEventLogger;
import com.talvato.android.quinoa.lib.GenericEventItemSource;
import com.talvato.android.quinoa.lib.ISourceEventData;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.UserDataManager;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.components.heartbeat.HeartbeatEventDataBuilder;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

public class HeartbeatGcmService extends BaseGcmTaskService {

    public static final String TAG = HeartbeatGcmService.class.getSimpleName();

    @Override
    public void initializeTask(QuinoaContext quinoaContext) {
        // Nothing to do
    }

    @Override
    public int runTask(e taskParams) {
        tracer.trace("Heartbeat");
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.SERVICE_START, HeartbeatGcmService.class, "runTask");

        QuinoaContext quinoaContext = getQuinoaContext();
        HeartbeatLogger heartbeatLogger = getHeartbeatLogger(quinoaContext);
        HeartbeatTask heartbeatTask = getHeartbeatTask(quinoaContext, heartbeatLogger);
        // doJob always saves the last execution time under the HeartbeatTask tag, and saves the
        // last success time only when the heartbeat was logged; it returns false when the
        // heartbeat config item "enabled" is false (treated as true when unset), so a failure code
        // here can simply mean heartbeat logging is turned off.
        boolean success = heartbeatTask.doJob();

        tracer.trace("Success: " + success);
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, HeartbeatGcmService.class, "runTask", "success: " + success);
        // task result codes: 0 on success, 2 on failure
        return success ? 0 : 2;
    }

    ISourceEventData getEventItemSource(AppContext applicationContext) {
        return new GenericEventItemSource(applicationContext, TAG);
    }

    HeartbeatLogger getHeartbeatLogger(QuinoaContext quinoaContext) {
        // A new HeartbeatEventDataBuilder is made per call, while the shared GeneralEventLogger
        // and ConfigProvider instances are passed in; the provider is what decides whether the
        // heartbeat is enabled.
        return HeartbeatLogger.build(GeneralEventLogger.INSTANCE, quinoaContext, ConfigProvider.INSTANCE,
                new HeartbeatEventDataBuilder());
    }

    HeartbeatTask getHeartbeatTask(QuinoaContext quinoaContext, HeartbeatLogger heartbeatLogger) {
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager =
                new ScheduledServiceManager(quinoaContext, timeHelper);
        return new HeartbeatTask(heartbeatLogger, scheduledServiceManager);
    }

    AppContext getApplicationContext(QuinoaContext quinoaContext, SensorConfigSettings configSettings, UserDataManager userDataManager) {
        // configSettings must be non-null because its config id is read first; the user,
        // third-party and ad details all come from userDataManager, and the parent event type is
        // fixed to GENERAL.
        return new AppContext.Builder(configSettings.getConfigId(), quinoaContext.getAppId(),
                quinoaContext.getAppVersion(), userDataManager.getUserId(), ParentEventTypes.GENERAL)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled()).build();
    }

    SensorConfigSettings loadConfig() {
        ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        // Returns null when the provider has no status result, so a caller must handle a missing
        // config.
        return configSettingsStatusResult != null ? configSettingsStatusResult.getSensorConfigSettings() : null;
    }

}
