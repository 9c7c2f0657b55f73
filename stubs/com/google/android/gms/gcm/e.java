// Stand-in for Play services GCM's TaskParams (shrunk name): a task's tag and extras.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class e {
    private final String tag;
    private final Bundle extras;

    public e(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    /** The task's tag. */
    public String a() {
        return tag;
    }

    /** The task's extras (may be null). */
    public Bundle b() {
        return extras;
    }
}
