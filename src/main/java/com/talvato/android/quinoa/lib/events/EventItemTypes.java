package com.talvato.android.quinoa.lib.events;

/**
 * The kinds of event folders.
 */
public enum EventItemTypes {
    REGULAR
}
