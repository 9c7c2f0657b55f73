/*
 * Turns a config section into a high-frequency linear-acceleration producer. It requires a
 * positive "intervalMs" value and a linear-acceleration sensor on the device. That value becomes
 * both the sensor sampling rate (through TimeConstants.MICROSECOND.fromMsAsInt) and the
 * TimeIntervalHelper gate that the producer checks on each reading.
 */
package com.talvato.android.quinoa.lib.components.linearacceleration;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

public class LinearAccelerationHighFrequencySensorEventBuilder implements IBuildSensorEventComponents
{
    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext quinoaContext)
    {
        // A missing key and a value of zero or below each throw a RuntimeException before the
        // sensor lookup, so config errors surface first.
        Long intervalMs = configSection.getLongValue("intervalMs");
        if (intervalMs == null)
        {
            throw new RuntimeException("The config key intervalMs must be present.");
        }
        else if (intervalMs <= 0)
        {
            throw new RuntimeException("intervalMs must be greater than zero.");
        }

        SensorHelper sensorHelper = quinoaContext.getSensorHelper();

        if (!sensorHelper.getLinearAcceleration().isAvailable())
        {
            // This is a distinct exception type, so callers can treat a device without this sensor
            // apart from a config error.
            throw new UnableToBuildEventProducerException("Linear Acceleration sensor is not supported by the device");
        }

        // intValue keeps only the low 32 bits of the long, so intervalMs must fit in an int for
        // the rate and the gate to match the config.
        int rateUs = TimeConstants.MICROSECOND.fromMsAsInt(intervalMs.intValue());

        TimeIntervalHelper timeIntervalHelper = new TimeIntervalHelper(intervalMs.intValue());

        return new LinearAccelerationHighFrequencySensorEventProducer(appContext, rateUs, new SensorTimestampConverter(), timeIntervalHelper);
    }
}
