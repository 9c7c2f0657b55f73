// Stand-in for Play services' Status: c() is isSuccess, d() the status code (shrunk names the code calls).
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean c() {
        return statusCode <= 0;
    }

    public int d() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
