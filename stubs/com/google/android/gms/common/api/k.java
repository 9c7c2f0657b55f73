// Stand-in for Play services' ResultCallback (shrunk name): receives the result of a pending call.
package com.google.android.gms.common.api;

public interface k<R> {
    void onResult(R result);
}
