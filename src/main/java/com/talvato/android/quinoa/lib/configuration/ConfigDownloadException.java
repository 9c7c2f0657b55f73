/*
 * Checked exception carrying only a message about a failed config download.
 */
package com.talvato.android.quinoa.lib.configuration;

public class ConfigDownloadException extends Exception {
    public ConfigDownloadException(String message) {
        super(message);
    }
}
