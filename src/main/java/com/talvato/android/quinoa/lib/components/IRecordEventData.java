package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.ISourceEventData;
import com.talvato.android.quinoa.lib.events.BaseHighFrequencySensorEventData;

/**
 * Receives the events a producer records: JSON events through onEventOccured, high-frequency CSV
 * readings through onEventOccurred.
 */
public interface IRecordEventData {

    void onEventOccured(ISourceEventData source, BaseEventData eventData);

    void onEventOccurred(ISourceEventData source, BaseHighFrequencySensorEventData eventData);
}
