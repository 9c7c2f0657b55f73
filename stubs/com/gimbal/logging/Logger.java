// Stand-in for the Gimbal SDK logger: each call hands on to android.util.Log under the logger's name.
package com.gimbal.logging;

import android.util.Log;

public class Logger {
    private final String tag;

    Logger(String name) {
        int dot = name.lastIndexOf('.');
        this.tag = name.substring(dot + 1);
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }
}
