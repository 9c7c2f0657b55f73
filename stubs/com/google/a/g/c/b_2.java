// Stand-in for shrunk ZXing ByteMatrix: reads the real com.google.zxing.qrcode.encoder.ByteMatrix.
package com.google.a.g.c;

import com.google.zxing.qrcode.encoder.ByteMatrix;

public class b_2 {
    private final ByteMatrix matrix;

    b_2(ByteMatrix matrix) {
        this.matrix = matrix;
    }

    /** Height in modules. */
    public int a() {
        return matrix.getHeight();
    }

    /** Width in modules. */
    public int b() {
        return matrix.getWidth();
    }

    /** The module at (x, y): 1 dark, 0 light. */
    public byte a(int x, int y) {
        return matrix.get(x, y);
    }
}
