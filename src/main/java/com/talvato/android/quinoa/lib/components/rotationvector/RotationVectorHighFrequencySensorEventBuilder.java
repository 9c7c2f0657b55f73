/*
 * Builds a rotation vector event producer from a config section. It reads and checks the
 * intervalMs setting, then checks that the device has a rotation vector sensor. That single
 * interval then sets two things: the microsecond rate the producer asks the sensor for, and the
 * millisecond interval helper the producer uses to filter readings. Any failed check throws
 * instead of returning a producer.
 */
package com.talvato.android.quinoa.lib.components.rotationvector;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

/**
 * Builds the rotation vector sensor
 */
public class RotationVectorHighFrequencySensorEventBuilder implements IBuildSensorEventComponents {

    /**
     * See {@link IBuildSensorEventComponents#build(ConfigSection, AppContext, QuinoaContext)}
     */
    @Override
    public IControlComponentSourceEventProducers build(ConfigSection config,
                                                       AppContext appContext,
                                                       QuinoaContext quinoaContext) {
        // A missing key arrives as null, so the boxed value is checked before unboxing; unboxing
        // null would throw a NullPointerException.
        Long intervalMsValue = config.getLongValue("intervalMs");
        if (intervalMsValue == null) {
            throw new RuntimeException("The config key intervalMs must be present");
        }

        long sensorCollectionIntervalMs = intervalMsValue;

        // Zero and negative intervals are rejected, so both the sensor rate and the interval
        // helper always get a positive value.
        if (sensorCollectionIntervalMs <= 0) {
            throw new RuntimeException("intervalMs must be greater than zero");
        }

        // Missing hardware raises a different exception type from the configuration errors above,
        // and it is checked only after the configuration has passed.
        if (!quinoaContext.getSensorHelper().getRotationVector().isAvailable()) {
            throw new UnableToBuildEventProducerException("Rotation Vector sensor is not supported by the device");
        }

        // The millisecond interval is turned into the microsecond rate that the producer hands to
        // the sensor registration.
        int rateUs = TimeConstants.MICROSECOND.fromMsAsInt((int) sensorCollectionIntervalMs);

        // The Android sampling rate is only a hint and readings can arrive faster, so this helper
        // lets the producer drop readings that come before intervalMs has passed.
        TimeIntervalHelper timeIntervalHelper = new TimeIntervalHelper((int) sensorCollectionIntervalMs);
        SensorTimestampConverter sensorTimestampConverter = new SensorTimestampConverter();
        return new RotationVectorHighFrequencySensorEventProducer(appContext, rateUs, sensorTimestampConverter, timeIntervalHelper);
    }
}
