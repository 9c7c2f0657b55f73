/*
 * Creates activity-recognition producers from configuration in two ways. They differ in the config
 * key read, the exception raised for a bad value, and the intent action the producer listens on.
 * Both check the activity-recognition permission before asking the factory for an
 * ActivityClientHandler, so no producer is built without it. The permission checker and the API
 * factory come from package-private methods, so a subclass can replace them.
 */
package com.talvato.android.quinoa.lib.components.activity;

import com.talvato.android.quinoa.lib.PermissionChecker;
import com.talvato.android.quinoa.lib.PermissionUtils;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.ConfigurationInvalidException;
import com.talvato.android.quinoa.lib.components.IBuildContinuousComponents;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IControlContinuousEventProducer;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiFactory;
import com.talvato.android.quinoa.lib.playservices.activity.ActivityClientHandler;

/**
 * Implementation of {@link IBuildSensorEventComponents} and {@link IBuildContinuousComponents} that attempts to build {@link ActivityContinuousEventProducer}
 * Must have config sections with 'interval' or 'heartbeatIntervalMs' as the key with a long value specifying that detection interval.
 */
public class ActivityContinuousEventBuilder implements IBuildContinuousComponents, IBuildSensorEventComponents {

    @Override
    public IControlComponentSourceEventProducers build(final ConfigSection sensorConfigSection,
                                                       final AppContext appContext,
                                                       final QuinoaContext quinoaContext) {
        // A null result means the key is absent. Both an absent and a non-positive value throw a
        // plain RuntimeException, unlike the other build, which throws
        // ConfigurationInvalidException.
        Long detectionIntervalMs = sensorConfigSection.getLongValue("interval");

        if (detectionIntervalMs == null) {
            throw new RuntimeException("interval must be present");
        }

        if (detectionIntervalMs <= 0) {
            throw new RuntimeException("interval must be greater than zero");
        }

        // The interval is validated before the permission, so a bad interval is reported first
        // even when the permission is missing.
        PermissionChecker permissionChecker = getPermissionChecker();
        if (!permissionChecker.isActivityRecognitionGranted(quinoaContext.getContext())) {
            throw new UnableToBuildEventProducerException("Activity Recognition permission is required");
        }

        SenseGoogleApiFactory senseGoogleApiFactory = getSenseGoogleApiFactory();
        ActivityClientHandler activityClientHandler = senseGoogleApiFactory.getActivityClientHandler(quinoaContext);

        // ACTION_SENSOR_PULLING gives this producer its own broadcast action, separate from the
        // continuous variant.
        return new ActivityContinuousEventProducer(
                quinoaContext,
                appContext,
                activityClientHandler,
                detectionIntervalMs, ActivityContinuousEventProducer.ACTION_SENSOR_PULLING);
    }

    @Override
    public IControlContinuousEventProducer build(QuinoaContext quinoaContext, AppContext appContext,
                                                 ConfigProvider configProvider,
                                                 ConfigSection configSection) {
        // An absent key defaults to 0L and then fails the <= 0 check, so a missing value and a
        // non-positive one give the same exception. For example, a missing key gives 0 and throws,
        // while 30000 passes.
        long detectionIntervalMs = configProvider.getConfigSectionValue(
                configSection, "heartbeatIntervalMs", 0L).longValue();
        if(detectionIntervalMs <= 0) {
            throw new ConfigurationInvalidException("The value for config key heartbeatIntervalMs is <= 0");
        }

        PermissionChecker permissionChecker = getPermissionChecker();
        if (!permissionChecker.isActivityRecognitionGranted(quinoaContext.getContext())) {
            throw new UnableToBuildEventProducerException("Activity Recognition permission is required");
        }

        SenseGoogleApiFactory senseGoogleApiFactory = getSenseGoogleApiFactory();
        ActivityClientHandler activityClientHandler = senseGoogleApiFactory.getActivityClientHandler(quinoaContext);

        // ACTION_CONTINUOUS keeps these updates on a different intent filter from the
        // sensor-pulling producer.
        return new ActivityContinuousEventProducer(
                quinoaContext,
                appContext,
                activityClientHandler,
                detectionIntervalMs, ActivityContinuousEventProducer.ACTION_CONTINUOUS);
    }

    /**
     * Builds a new checker on every call; overriding this replaces the permission check in both
     * build methods.
     */
    PermissionChecker getPermissionChecker() {
        return new PermissionChecker(new PermissionUtils(), false);
    }

    /**
     * Builds a new factory on every call; overriding this replaces where the ActivityClientHandler
     * comes from.
     */
    SenseGoogleApiFactory getSenseGoogleApiFactory() {
        return new SenseGoogleApiFactory();
    }
}
