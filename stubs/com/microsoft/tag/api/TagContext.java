// Stand-in for the Microsoft Tag reader SDK (service retired): no tag is ever recognised.
package com.microsoft.tag.api;

import android.app.Activity;

/** Creates scanners once initialised. */
public class TagContext {
    private static final TagContext INSTANCE = new TagContext();
    private Version version;

    public static TagContext getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(String sdkKey, Version version, Activity activity) {
        this.version = version;
    }

    public synchronized TagScanner createTagScanner(Activity activity) {
        if (version == null) {
            throw new IllegalStateException("TagContext not initialized");
        }
        return new TagScanner();
    }
}
