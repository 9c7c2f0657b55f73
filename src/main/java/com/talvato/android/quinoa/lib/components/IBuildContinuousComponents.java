package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

/**
 * Builds the producer of one CONTINUOUS section of the config. Throws a RuntimeException for a bad
 * section and {@link UnableToBuildEventProducerException} when the device can't serve it.
 */
public interface IBuildContinuousComponents {

    IControlContinuousEventProducer build(QuinoaContext quinoaContext, AppContext appContext,
                                          ConfigProvider configProvider, ConfigSection configSection);
}
