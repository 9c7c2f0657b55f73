package com.MeltaRa.encoder;

import android.graphics.Bitmap;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Hashtable;

/**
 * Draws the matrix from Encoder.encode as a black-on-white bitmap with a border of PADDING_MODULES modules
 * on each side. Returns null if Encoder.encode throws WriterException or the bitmap cannot be allocated.
 */
public class QREncoder {
    private static final int MIN_MODULE_SIZE = 10;
    private static final int PADDING_MODULES = 2;

    public static Bitmap encodeQRCode(String value, int fixedWidth, boolean showAllQRCode) {
        Bitmap bitmap = null;
        QRCode matrix = new QRCode();
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            matrix = Encoder.encode(value, ErrorCorrectionLevel.M, hints);
        }
        catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

        ByteMatrix result = matrix.getMatrix();
        int inWidth = result.getWidth();
        int inHeight = result.getHeight();

        int outWidth = inWidth + PADDING_MODULES * 2;
        int outHeight = inHeight + PADDING_MODULES * 2;

        // Unless the whole code must fit the width, keep modules at least MIN_MODULE_SIZE pixels
        int moduleSize = showAllQRCode ? fixedWidth / outWidth : Math.max(
                MIN_MODULE_SIZE, fixedWidth / outWidth);

        // If fixedWidth is smaller than outWidth, the division gives 0. Clamping to 1 then makes
        // the bitmap wider than fixedWidth.
        if (moduleSize < 1) {
            moduleSize = 1;
        }

        // From here on, sizes are in pixels. For example, 21 modules plus 4 padding give 25, and
        // fixedWidth 500 gives moduleSize 20, so the bitmap is 500 px wide. With fixedWidth 100,
        // moduleSize would be 4, raised to 10 unless showAllQRCode is set.
        outWidth *= moduleSize;
        outHeight *= moduleSize;
        try {
            bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError ex) {
            return bitmap;
        }
        int onColor = 0xff000000;
        int offColor = 0xffffffff;

        // oneRow is filled once and reused for every row. Only the inner columns are overwritten
        // later.
        int[] oneRow = new int[outWidth];
        for (int i = 0; i < outWidth; i++) {
            oneRow[i] = offColor;
        }

        int x, y, offset;
        int padWidth = PADDING_MODULES * moduleSize;
        for (y = 0; y < padWidth; y++) {
            bitmap.setPixels(oneRow, 0, outWidth, 0, y, outWidth, 1);
        }

        for (y = outHeight - padWidth; y < outHeight; y++) {
            bitmap.setPixels(oneRow, 0, outWidth, 0, y, outWidth, 1);
        }

        for (y = 0, offset = padWidth; y < inHeight; y++) {
            // Left and right padding stay off color from the initial fill
            int bufferPos = padWidth;

            // Add on color & off color
            // Dotting for each module
            int qrCodeValue;
            int color;
            for (x = 0; x < inWidth; x++) {
                qrCodeValue = result.get(x, y);
                if (qrCodeValue == 0) {
                    color = offColor;
                }
                else {
                    color = onColor;
                }

                for (int n = 0; n < moduleSize; n++) {
                    oneRow[bufferPos] = color;
                    bufferPos++;
                }
            }

            // Each matrix row is copied moduleSize times so that modules come out square.
            for (x = 0; x < moduleSize; x++) {
                bitmap.setPixels(oneRow, 0, outWidth, 0, offset, outWidth, 1);
                offset++;
            }
        }

        return bitmap;
    }
}
