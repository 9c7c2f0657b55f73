package com.talvato.android.quinoa.lib.events;

/**
 * The kinds of event files; the name starts the file's name.
 */
public enum EventItemFileTypes {
    CONTINUOUS,
    REGULAR
}
