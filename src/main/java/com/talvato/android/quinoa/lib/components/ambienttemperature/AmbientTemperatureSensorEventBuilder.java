/*
 * Validates the ambient temperature config section and the device's sensor, then builds an
 * AmbientTemperatureSensorEventProducer. The configured millisecond interval is used twice. It is
 * converted into the rate passed when the sensor listener is registered, and it seeds the
 * TimeIntervalHelper the producer checks before emitting events.
 */
package com.talvato.android.quinoa.lib.components.ambienttemperature;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

public class AmbientTemperatureSensorEventBuilder implements IBuildSensorEventComponents {

    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext context) {
        // A missing key yields null here, and the next check rejects zero or negative values; both
        // are configuration errors raised as plain RuntimeException.
        Long intervalMs = configSection.getLongValue("intervalMs");
        if (intervalMs == null) {
            throw new RuntimeException("The config key intervalMs must be present");
        }
        if(intervalMs <= 0) {
            throw new RuntimeException("intervalMs must be greater than zero");
        }
        // Checked after the config and with its own exception type, so a valid config on
        // unsupported hardware can be told apart from a bad config.
        if (!context.getSensorHelper().getAmbientTemperature().isAvailable()) {
            throw new UnableToBuildEventProducerException("Ambient Temperature sensor is not supported by the device");
        }

        int rateInMs = intervalMs.intValue();
        int rateUs = TimeConstants.MICROSECOND.fromMsAsInt(rateInMs);
        TimeIntervalHelper timeIntervalHelper = new TimeIntervalHelper(rateInMs);

        return new AmbientTemperatureSensorEventProducer(appContext, rateUs, new SensorTimestampConverter(), timeIntervalHelper);
    }
}
