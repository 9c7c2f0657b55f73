/*
 * Receives each ConfigUpdate once a config check has finished.
 */
package com.talvato.android.quinoa.lib.configuration;

public interface ConfigUpdateCallback {
    void statusChanged(ConfigUpdate configUpdate);
}
