// Stand-in for shrunk ZXing ErrorCorrectionLevel: each constant names the real com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.
package com.google.a.g.a;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public enum f {
    M(ErrorCorrectionLevel.M);

    public final ErrorCorrectionLevel real;

    f(ErrorCorrectionLevel real) {
        this.real = real;
    }
}
