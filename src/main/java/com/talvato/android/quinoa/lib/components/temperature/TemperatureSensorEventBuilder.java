/*
 * Checks the intervalMs setting and whether the device has a temperature sensor, then builds a
 * TemperatureSensorEventProducer. Both the producer's requested sensor rate and its event filter
 * come from that one interval.
 */
package com.talvato.android.quinoa.lib.components.temperature;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

public class TemperatureSensorEventBuilder implements IBuildSensorEventComponents {

    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext quinoaContext) {
        // A missing key and a zero or negative one each fail with a RuntimeException. Both checks
        // run before the sensor's availability is checked.
        Long configUpdateIntervalMs = configSection.getLongValue("intervalMs");
        if (configUpdateIntervalMs == null) {
            throw new RuntimeException("The config key intervalMs must be present");
        } else if (configUpdateIntervalMs <= 0) {
            throw new RuntimeException("intervalMs must be greater than zero");
        }

        if (!quinoaContext.getSensorHelper().getTemperature().isAvailable()) {
            throw new UnableToBuildEventProducerException("Temperature sensor is not supported by the device");
        }

        // The cast keeps only the low 32 bits of the long, so an interval above Integer.MAX_VALUE
        // wraps: 4294968296 (2^32 + 1000) becomes 1000.
        int sensorDelayMs = (int) ((long) configUpdateIntervalMs);
        int sensorDelayUs = TimeConstants.MICROSECOND.fromMsAsInt(sensorDelayMs);
        // The helper keeps the millisecond value, while the producer receives the converted
        // microsecond one.
        final TimeIntervalHelper timeIntervalHelper = new TimeIntervalHelper(sensorDelayMs);

        return new TemperatureSensorEventProducer(
                appContext,
                sensorDelayUs,
                new SensorTimestampConverter(),
                timeIntervalHelper
        );
    }

}
