package com.talvato.android.quinoa.lib.components;

/**
 * A producer of the continuous collection, which keeps running when the app context changes.
 */
public interface IControlContinuousEventProducer extends IControlComponentSourceEventProducers {

    void setAppContext(AppContext appContext);
}
