package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.ISourceEventData;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * A component that produces events between start and stop and hands them to its callbacks.
 */
public interface IControlComponentSourceEventProducers extends ISourceEventData {

    void addCallback(IRecordEventData eventCallback);

    void removeCallback(IRecordEventData eventCallback);

    void start(QuinoaContext quinoaContext);

    void stop(QuinoaContext quinoaContext);

    EventComponentStatuses getStatus();

    SensorComponentTypes getType();

    @Override
    AppContext getAppContext();

    @Override
    String getName();
}
