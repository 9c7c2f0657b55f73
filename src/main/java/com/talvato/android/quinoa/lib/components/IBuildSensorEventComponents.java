package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

/**
 * Builds the producer of one COMPONENTS section of the config. Throws a RuntimeException for a bad
 * section and {@link UnableToBuildEventProducerException} when the device can't serve it.
 */
public interface IBuildSensorEventComponents {

    IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext,
                                                QuinoaContext quinoaContext);
}
