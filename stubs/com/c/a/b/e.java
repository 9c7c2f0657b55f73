// Stand-in for the shrunk Ion async Future (com.koushikdutta.async.future.Future).
package com.c.a.b;

import java.util.concurrent.Future;

public interface e<T> extends Future<T> {

    /** Sets the callback run on the main thread once the result is in; returns this future. */
    e<T> a(f<T> callback);

    /** Cancels the request; its callback is not called afterwards. */
    boolean b();
}
