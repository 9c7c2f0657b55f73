package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * A component that produces an event each time it is triggered (see {@link FixedIntervalComponentTrigger}).
 */
public interface IControlTriggerableComponentSourceEventProducers extends IControlComponentSourceEventProducers {

    void setAppContext(AppContext appContext);

    void trigger(QuinoaContext quinoaContext);
}
