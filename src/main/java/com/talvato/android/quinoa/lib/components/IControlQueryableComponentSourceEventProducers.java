/*
 * Extends a producer with a way to change its app context and to read one event on demand through
 * query, instead of waiting for callbacks.
 */
package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.events.IHaveEventData;

/**
 * A component read on demand.
 */
public interface IControlQueryableComponentSourceEventProducers extends IControlComponentSourceEventProducers {

    void setAppContext(AppContext appContext);

    IHaveEventData query(QuinoaContext quinoaContext);
}
