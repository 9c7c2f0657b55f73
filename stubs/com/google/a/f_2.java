// Stand-in for shrunk ZXing EncodeHintType: each constant names the real com.google.zxing.EncodeHintType.
package com.google.a;

import com.google.zxing.EncodeHintType;

public enum f_2 {
    CHARACTER_SET(EncodeHintType.CHARACTER_SET);

    public final EncodeHintType real;

    f_2(EncodeHintType real) {
        this.real = real;
    }
}
