/*
 * The two run states that a producer reports through getStatus.
 */
package com.talvato.android.quinoa.lib.components;

public enum EventComponentStatuses {
    STARTED,
    STOPPED
}
