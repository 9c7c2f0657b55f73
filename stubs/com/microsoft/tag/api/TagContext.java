// Stand-in for the Microsoft Tag reader SDK (service retired): no tag is ever recognised.
package com.microsoft.tag.api;

import android.app.Activity;

/** Creates scanners; the key and version given at start have no service to go to. */
public class TagContext {
    private static final TagContext INSTANCE = new TagContext();

    public static TagContext getInstance() {
        return INSTANCE;
    }

    public void initialize(String sdkKey, Version version, Activity activity) {
    }

    public TagScanner createTagScanner(Activity activity) {
        return new TagScanner();
    }
}
