// Stand-in for Play services' exception "Google Play services not available" (shrunk name).
package com.google.android.gms.common;

public class d_2 extends Exception {
    public final int a;

    public d_2(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.a = errorCode;
    }
}
