package com.talvato.android.quinoa.lib.components;

/**
 * The stream an event belongs to.
 */
public enum ParentEventTypes {
    CONTINUOUS,
    GENERAL
}
