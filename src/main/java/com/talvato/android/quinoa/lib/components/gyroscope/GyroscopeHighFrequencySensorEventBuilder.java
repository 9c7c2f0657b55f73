/*
 * Validates the gyroscope section and device support, then builds a high-frequency gyroscope
 * producer whose sensor rate comes from intervalMs.
 */
package com.talvato.android.quinoa.lib.components.gyroscope;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

/**
 * Builds the gyroscope stream. The config key intervalMs sets the sampling rate; every reading is
 * recorded.
 */
public class GyroscopeHighFrequencySensorEventBuilder implements IBuildSensorEventComponents {

    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext quinoaContext) {
        // Missing or non-numeric values come back null, so both cases fail with the same message.
        Long intervalMs = configSection.getLongValue("intervalMs");
        if (intervalMs == null) {
            throw new RuntimeException("The config key intervalMs must be present");
        }
        // Zero or negative intervals are rejected, for example intervalMs 0 or -5.
        if (intervalMs <= 0) {
            throw new RuntimeException("intervalMs must be greater than zero");
        }

        // Checked after the config so a bad section fails first, even on a device without a
        // gyroscope.
        if (!quinoaContext.getSensorHelper().getGyroscope().isAvailable()) {
            throw new UnableToBuildEventProducerException("Gyroscope sensor is not supported by the device");
        }

        // intValue keeps only the low 32 bits, so an interval above Integer.MAX_VALUE does not
        // keep its value.
        int rateUs = TimeConstants.MICROSECOND.fromMsAsInt(intervalMs.intValue());

        return new GyroscopeHighFrequencySensorEventProducer(appContext, rateUs, new SensorTimestampConverter());
    }
}
