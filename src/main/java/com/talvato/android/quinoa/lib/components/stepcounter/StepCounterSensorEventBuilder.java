/*
 * Validates the step counter section and device support, then builds a step counter producer whose
 * interval helper is set from intervalMs.
 */
package com.talvato.android.quinoa.lib.components.stepcounter;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

/**
 * Builds the step counter producer. The config key intervalMs sets both the sensor rate and the
 * throttle on recorded readings.
 */
public class StepCounterSensorEventBuilder implements IBuildSensorEventComponents {

    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext quinoaContext) {
        // A missing key or a value that is not a number comes back null and fails here.
        Long intervalMs = configSection.getLongValue("intervalMs");
        if (intervalMs == null) {
            throw new RuntimeException("The config key intervalMs must be present");
        }
        // For example intervalMs 0 or -100 is rejected before the sensor is checked.
        if (intervalMs <= 0) {
            throw new RuntimeException("intervalMs must be greater than zero");
        }

        // Runs only after the config is valid, so a bad section is reported before device support.
        if (!quinoaContext.getSensorHelper().getStepCounter().isAvailable()) {
            throw new UnableToBuildEventProducerException("Step counter sensor is not supported by the device");
        }

        return new StepCounterSensorEventProducer(appContext, new SensorTimestampConverter(),
                new TimeIntervalHelper(intervalMs.intValue()));
    }
}
