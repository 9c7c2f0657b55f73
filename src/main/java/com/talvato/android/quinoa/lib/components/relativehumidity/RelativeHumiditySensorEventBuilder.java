/*
 * Validates the "intervalMs" config value, confirms the device has a relative humidity sensor, and
 * builds a RelativeHumiditySensorEventProducer. The one millisecond interval becomes a microsecond
 * rate for sensor registration and also seeds the TimeIntervalHelper that gates which readings the
 * producer forwards.
 */
package com.talvato.android.quinoa.lib.components.relativehumidity;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

public class RelativeHumiditySensorEventBuilder implements IBuildSensorEventComponents {

  @Override
  public IControlComponentSourceEventProducers build(ConfigSection section, AppContext appContext,
      QuinoaContext quinoaContext) {
    Long intervalMs = section.getLongValue("intervalMs");
    if (intervalMs == null) {
      throw new RuntimeException("The config key intervalMs must be present.");
    }

    // Zero and negative values are rejected. This comes after the null check, so the unboxing
    // comparison cannot fail.
    if (intervalMs <= 0) {
      throw new RuntimeException("intervalMs must be greater than zero.");
    }

    // Hardware support is checked only after the config passes, so config errors surface first. A
    // missing sensor raises UnableToBuildEventProducerException instead of a plain
    // RuntimeException.
    if (!quinoaContext.getSensorHelper().getRelativeHumidity().isAvailable()) {
      throw new UnableToBuildEventProducerException(
          "Relative Humidity sensor is not supported by the device");
    }

    // The cast keeps the low 32 bits, so values above Integer.MAX_VALUE do not carry over; for
    // example, 1000 stays 1000 ms.
    int rateMs = (int) intervalMs.longValue();
    int rateUs = TimeConstants.MICROSECOND.fromMsAsInt(rateMs);
    TimeIntervalHelper timeIntervalHelper = new TimeIntervalHelper(rateMs);
    return new RelativeHumiditySensorEventProducer(appContext, rateUs,
        new SensorTimestampConverter(), timeIntervalHelper);
  }
}
