// Stand-in for the shrunk Ion FutureCallback (com.koushikdutta.async.future.FutureCallback).
package com.c.a.b;

public interface f<T> {
    void onCompleted(Exception e, T result);
}
