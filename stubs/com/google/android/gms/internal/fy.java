// Stand-in for a Play services internal helper (shrunk name) that runs a task on the main thread.
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

public class fy {
    public static void a(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
