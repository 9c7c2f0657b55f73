// Stand-in for Play services GCM's TaskParams (real name; the shrunk e under its public name).
package com.google.android.gms.gcm;

import android.os.Bundle;

public class TaskParams extends e {
    public TaskParams(String tag, Bundle extras) {
        super(tag, extras);
    }

    public String getTag() {
        return a();
    }

    public Bundle getExtras() {
        return b();
    }
}
