/*
 * Validates the barometer config section and the device's barometer, then builds a
 * BarometerSensorEventProducer. The producer's sensor registration rate and its emission throttle
 * both come from the configured millisecond interval.
 */
package com.talvato.android.quinoa.lib.components.barometer;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

public class BarometerSensorEventBuilder implements IBuildSensorEventComponents {

    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext context) {
        // Reads the key interval, not intervalMs as the ambient temperature builder does, so the
        // two config sections are not interchangeable.
        Long interval = configSection.getLongValue("interval");
        if (interval == null) {
            throw new RuntimeException("The config key interval must be present");
        }
        if(interval <= 0) {
            throw new RuntimeException("interval must be greater than zero");
        }
        // Checked after the config so bad settings are reported first; an unsupported device
        // raises the separate UnableToBuildEventProducerException.
        if (!context.getSensorHelper().getBarometer().isAvailable()) {
            throw new UnableToBuildEventProducerException("Barometer is not supported by the device");
        }

        int rateInMs = interval.intValue();
        int rateUs = TimeConstants.MICROSECOND.fromMsAsInt(rateInMs);
        TimeIntervalHelper timeIntervalHelper = new TimeIntervalHelper(rateInMs);

        return new BarometerSensorEventProducer(appContext, rateUs, new SensorTimestampConverter(), timeIntervalHelper);
    }
}
