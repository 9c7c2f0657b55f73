package com.talvato.android.quinoa.lib.events;

import java.util.UUID;

/**
 * Makes the unique id of each recorded event.
 */
public class EventItemIdGenerator {

    public String generateId() {
        return UUID.randomUUID().toString();
    }
}
