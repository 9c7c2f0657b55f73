package com.talvato.android.quinoa.lib.heartbeat;

import com.talvato.android.quinoa.lib.GeneralEventLogger;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.heartbeat.HeartbeatEventDataBuilder;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

/**
 * Handles the heartbeat logging.
 */
public class HeartbeatLogger {

    private static final Tracer TRACER = new Tracer(HeartbeatLogger.class.getSimpleName());

    private QuinoaContext quinoaContext;
    private HeartbeatEventDataBuilder heartbeatEventDataBuilder;
    private ConfigProvider configProvider;
    private GeneralEventLogger generalEventLogger;

    /**
     * Main constructor.
     *
     * @param generalEventLogger        {@link GeneralEventLogger}
     * @param quinoaContext             {@link QuinoaContext}
     * @param configProvider            {@link ConfigProvider}
     * @param heartbeatEventDataBuilder {@link HeartbeatEventDataBuilder}
     */
    public HeartbeatLogger(GeneralEventLogger generalEventLogger, QuinoaContext quinoaContext, ConfigProvider configProvider, HeartbeatEventDataBuilder heartbeatEventDataBuilder) {
        this.quinoaContext = quinoaContext;
        this.generalEventLogger = generalEventLogger;
        this.configProvider = configProvider;
        this.heartbeatEventDataBuilder = heartbeatEventDataBuilder;
    }

    /**
     * Builds a HeartbeatLogger.
     *
     * @param generalEventLogger        {@link GeneralEventLogger}
     * @param quinoaContext             {@link QuinoaContext}
     * @param configProvider            {@link ConfigProvider}
     * @param heartbeatEventDataBuilder {@link HeartbeatEventDataBuilder}
     * @return an instance of a HeartbeatLogger, built with the provided parameters.
     */
    public static HeartbeatLogger build(GeneralEventLogger generalEventLogger, QuinoaContext quinoaContext,
                                        ConfigProvider configProvider, HeartbeatEventDataBuilder heartbeatEventDataBuilder) {
        // This is only a factory wrapper; the fields are set once, in the constructor.
        return new HeartbeatLogger(generalEventLogger, quinoaContext, configProvider, heartbeatEventDataBuilder);
    }

    /**
     * Logs heartbeat of the currently running QuinoaApplication.
     *
     * @return true if the heartbeat was successfully logged, otherwise it'll return false.
     */
    public boolean logHeartbeat() {
        boolean success;

        if (isHeartbeatEnabled()) {
            // The event is built from the context at the moment of logging. The result does not
            // depend on what log does; true only means logging was enabled.
            generalEventLogger.log(heartbeatEventDataBuilder.build(quinoaContext), false);
            success = true;
            TRACER.trace("Heartbeat Logged");
        } else {
            // false here means disabled by config, not an error. HeartbeatTask then skips saving
            // the last-success time.
            success = false;
            TRACER.trace("Heartbeat Logging disabled");
        }

        return success;
    }

    /**
     * Checks if the heartbeat 'enabled' config item is set true or false. If it wasn't set,
     * heartbeat logging will be enabled by default.
     *
     * @return Returns true if the item is set to true or if the item is not set at all. Otherwise it'll return false.
     */
    private boolean isHeartbeatEnabled() {
        // The config is queried on every call rather than cached in this object.
        return configProvider.getGeneralConfigValue(GeneralConfigType.HEARTBEAT, "enabled", true);
    }

}
