// Stand-in for shrunk ZXing QRCode: holds the real com.google.zxing.qrcode.encoder.QRCode.
package com.google.a.g.c;

import com.google.zxing.qrcode.encoder.QRCode;

public class f {
    private final QRCode code;

    public f() {
        this(new QRCode());
    }

    f(QRCode code) {
        this.code = code;
    }

    /** The module matrix. */
    public b_2 a() {
        return new b_2(code.getMatrix());
    }
}
