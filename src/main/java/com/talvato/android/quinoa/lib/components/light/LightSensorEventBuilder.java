/*
 * Turns a config section into a light-sensor event producer. It reads the "interval" key and
 * rejects it if missing or not positive, then fails if the device's light sensor is unavailable.
 * The same value then feeds both the sensor sampling rate (through
 * TimeConstants.MICROSECOND.fromMsAsInt) and a TimeIntervalHelper that the producer uses to gate
 * events.
 */
package com.talvato.android.quinoa.lib.components.light;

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

public class LightSensorEventBuilder implements IBuildSensorEventComponents
{
    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext quinoaContext)
    {
        // Config checks run before the sensor lookup, so a bad or missing interval is reported
        // even on a device without the sensor.
        Long interval = configSection.getLongValue("interval");
        if (interval == null)
        {
            throw new RuntimeException("The config key interval must be present");
        }
        else if (interval <= 0)
        {
            throw new RuntimeException("interval must be greater than zero");
        }

        SensorHelper sensorHelper = quinoaContext.getSensorHelper();

        if (!sensorHelper.getLight().isAvailable())
        {
            // This exception type is separate from the plain RuntimeExceptions above, which marks
            // an unsupported device apart from a bad config.
            throw new UnableToBuildEventProducerException("Light sensor is not supported by the device");
        }

        // intValue keeps only the low 32 bits of the long, so the configured value must fit in an
        // int for the rate and the gate to reflect it.
        int rateUs = TimeConstants.MICROSECOND.fromMsAsInt(interval.intValue());

        TimeIntervalHelper timeIntervalHelper = new TimeIntervalHelper(interval.intValue());

        return new LightSensorEventProducer(appContext, rateUs, new SensorTimestampConverter(), timeIntervalHelper);
    }
}
