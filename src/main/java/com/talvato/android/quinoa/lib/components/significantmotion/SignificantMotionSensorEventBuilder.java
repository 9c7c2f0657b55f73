/*
 * Checks that the device has a significant motion sensor and builds its producer with the shared
 * sensor helper; the config section is not read.
 */
package com.talvato.android.quinoa.lib.components.significantmotion;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

/**
 * Builds the significant motion producer. The sensor is a one-shot trigger, so the section needs
 * no interval.
 */
public class SignificantMotionSensorEventBuilder implements IBuildSensorEventComponents {

    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext quinoaContext) {
        // The same helper serves the support check and the producer.
        SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // An unsupported device fails with UnableToBuildEventProducerException instead of giving a
        // producer.
        if (!sensorHelper.getSignificantMotion().isAvailable()) {
            throw new UnableToBuildEventProducerException("Significant motion sensor is not supported by the device");
        }

        // Each build creates a new timestamp converter for its producer.
        return new SignificantMotionSensorEventProducer(sensorHelper, appContext, new SensorTimestampConverter());
    }
}
