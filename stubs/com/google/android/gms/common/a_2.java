// Stand-in for Play services' ConnectionResult (shrunk name).
package com.google.android.gms.common;

public class a_2 {
    private final int errorCode;
    private final String errorMessage;

    public a_2(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int c() {
        return errorCode;
    }

    /** The error message. */
    public String e() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Codes above 3 print as unknown here, unlike Play services.
        return "ConnectionResult{statusCode=" + c_2.a().b(errorCode) + ", message=" + errorMessage + "}";
    }
}
