package com.talvato.android.quinoa.lib.errors;

import com.talvato.android.quinoa.lib.Tracer;

import java.io.IOException;

/**
 * A network failure (no connection, timeout) is only a warning; anything else is an error.
 */
public class HttpExceptionHandler {

    public void handle(Tracer tracer, Exception exception) {
        if (exception instanceof IOException) {
            tracer.traceWarning("Network request failed", exception);
        } else {
            tracer.traceError(exception);
        }
    }
}
