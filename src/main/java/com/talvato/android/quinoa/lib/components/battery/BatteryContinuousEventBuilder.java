/*
 * Creates a BatteryContinuousEventProducer for the continuous path and for the sensor-event path
 * alike, so either pipeline gets a producer bound only to the app context it passes in.
 */
package com.talvato.android.quinoa.lib.components.battery;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildContinuousComponents;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IControlContinuousEventProducer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

/**
 * Builds the battery broadcast producer, for either path. Every device has a battery broadcast,
 * so the section needs no value.
 */
public class BatteryContinuousEventBuilder implements IBuildContinuousComponents, IBuildSensorEventComponents {

    /**
     * On the continuous path the Quinoa context, config provider and section are ignored, and a
     * new producer is created on each call.
     */
    @Override
    public IControlContinuousEventProducer build(QuinoaContext quinoaContext, AppContext appContext,
                                                 ConfigProvider configProvider, ConfigSection configSection) {
        return new BatteryContinuousEventProducer(appContext);
    }

    /**
     * The section and Quinoa context are ignored here too, so two calls give two separate
     * producers built from the same app context.
     */
    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext,
                                                       QuinoaContext quinoaContext) {
        return new BatteryContinuousEventProducer(appContext);
    }
}
