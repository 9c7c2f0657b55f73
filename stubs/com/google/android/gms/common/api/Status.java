// Stand-in for Play services' Status: a call's status code (0 = success).
package com.google.android.gms.common.api;

public class Status implements Result {
    public static final int SUCCESS = 0;
    public static final int ERROR = 13;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** isSuccess */
    public boolean c() {
        return statusCode <= SUCCESS;
    }

    /** getStatusCode */
    public int d() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
