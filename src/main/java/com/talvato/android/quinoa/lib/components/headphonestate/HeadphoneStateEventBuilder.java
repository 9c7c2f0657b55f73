/*
 * Builds the headphone-state component from a config section. It requires an intervalMs value and
 * the Awareness module, then wires a HeadphoneStateEventProducer to an AwarenessApiHandler and
 * returns it wrapped in a FixedIntervalComponentTrigger using that interval.
 */
package com.talvato.android.quinoa.lib.components.headphonestate;

import com.talvato.android.quinoa.lib.LibraryChecker;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.FixedIntervalComponentTrigger;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.playservices.SenseGoogleApiFactory;
import com.talvato.android.quinoa.lib.playservices.awareness.AwarenessApiHandler;

public class HeadphoneStateEventBuilder implements IBuildSensorEventComponents {

    @Override
    public IControlComponentSourceEventProducers build(ConfigSection headphoneStateEventSection, AppContext appContext, QuinoaContext quinoaContext) {
        // A missing intervalMs key fails with a plain RuntimeException before the module check
        // runs, so that error takes precedence.
        Long intervalMs = headphoneStateEventSection.getLongValue("intervalMs");
        if (intervalMs == null) {
            throw new RuntimeException("The config key intervalMs must be present");
        }

        // Checked before any API handler is requested, so nothing is created when the module is
        // absent.
        if (!getLibraryChecker().awarenessModuleExists()) {
            throw new UnableToBuildEventProducerException("GPS Awareness module is not included");
        }

        AwarenessApiHandler awarenessApiHandler = getSenseGoogleApiFactory().getAwarenessApiHandler(quinoaContext);
        HeadphoneStateEventProducer activitySource = new HeadphoneStateEventProducer(appContext, awarenessApiHandler);
        // The caller receives the trigger wrapper, not the producer itself; the producer is
        // reached only through it.
        return new FixedIntervalComponentTrigger(quinoaContext, activitySource, intervalMs);
    }

    /* package */ LibraryChecker getLibraryChecker() {
        // Package-private factory that returns a new instance on every call, so code in this
        // package can override how the dependency is obtained.
        return new LibraryChecker();
    }

    /* package */ SenseGoogleApiFactory getSenseGoogleApiFactory() {
        // Package-private factory like getLibraryChecker; build calls it once per component.
        return new SenseGoogleApiFactory();
    }
}
