// Stand-in for shrunk ZXing WriterException: carries the real com.google.zxing.WriterException on.
package com.google.a;

public class r extends Exception {
    public r(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
