// Stand-in for Play services' GoogleApiAvailability (shrunk name): the stand-ins in stubs/ are the services, so they are present.
package com.google.android.gms.common;

import android.content.Context;

public class c_2 {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private static final c_2 INSTANCE = new c_2();

    public static c_2 a() {
        return INSTANCE;
    }

    /** Availability code of the services for this context: 0 when they can be used. */
    public int a(Context context) {
        return context == null ? SERVICE_MISSING : SUCCESS;
    }

    /** Readable name of an availability code. */
    public String b(int errorCode) {
        switch (errorCode) {
            case SUCCESS: return "SUCCESS";
            case SERVICE_MISSING: return "SERVICE_MISSING";
            case SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case SERVICE_DISABLED: return "SERVICE_DISABLED";
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
