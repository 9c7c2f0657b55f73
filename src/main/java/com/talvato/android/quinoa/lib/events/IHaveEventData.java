package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.components.BaseEventData;

/**
 * Something that carries an event ready to be recorded, such as a queried component's reading.
 */
public interface IHaveEventData {
    BaseEventData getEventData();
}
