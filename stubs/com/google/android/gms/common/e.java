// Stand-in for Play services' exception "Google Play services repairable" (shrunk name).
package com.google.android.gms.common;

public class e extends Exception {
    private final int errorCode;

    public e(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int a() {
        return errorCode;
    }
}
