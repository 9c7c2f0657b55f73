/*
 * Validates the "interval" config value, confirms the device has a proximity sensor, and builds a
 * ProximitySensorEventProducer. The one millisecond interval feeds two places: a microsecond rate
 * for sensor registration, and a TimeIntervalHelper that the producer checks before forwarding
 * each reading.
 */
package com.talvato.android.quinoa.lib.components.proximity;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

public class ProximitySensorEventBuilder implements IBuildSensorEventComponents {

  @Override
  public IControlComponentSourceEventProducers build(ConfigSection section, AppContext appContext,
      QuinoaContext quinoaContext) {
    Long interval = section.getLongValue("interval");
    if (interval == null) {
      throw new RuntimeException("The config key interval must be present");
    }

    // Zero and negative intervals are rejected here. This runs after the null check, so unboxing
    // cannot fail.
    if (interval <= 0L) {
      throw new RuntimeException("interval must be greater than zero");
    }

    // The device is checked only once the config is valid, so a bad config reports its own error
    // even on a device without the sensor. An unsupported device gets
    // UnableToBuildEventProducerException rather than a plain RuntimeException.
    if (!quinoaContext.getSensorHelper().getProximity().isAvailable()) {
      throw new UnableToBuildEventProducerException(
          "Proximity sensor is not supported by the device");
    }

    // The cast keeps only the low 32 bits, so only intervals up to Integer.MAX_VALUE pass through
    // unchanged; for example, 200 stays 200 ms.
    int rateIntervalMs = (int) interval.longValue();
    int rateIntervalUs = TimeConstants.MICROSECOND.fromMsAsInt(rateIntervalMs);
    TimeIntervalHelper timeIntervalHelper = new TimeIntervalHelper(rateIntervalMs);
    return new ProximitySensorEventProducer(appContext, rateIntervalUs,
        new SensorTimestampConverter(), timeIntervalHelper);
  }

}
