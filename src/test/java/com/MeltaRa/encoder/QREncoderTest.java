/*
 * Encodes a card from MECardFormatter with QREncoder and reads it back with ZXing's QR reader. The
 * bitmap must be square, and the decoded text, including its non-ASCII letter, must equal the
 * input exactly.
 */
package com.MeltaRa.encoder;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.MeltaRa.formats.MECardFormatter;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QREncoderTest {

    /**
     * Copies the bitmap's ARGB pixels row by row (stride w) into one array, binarizes them with
     * HybridBinarizer and decodes a QR code; the reader throws when it finds none, which fails the
     * test.
     */
    public static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        return new QRCodeReader().decode(binary).getText();
    }

    @Test
    public void aScannerReadsTheSameMecardBackFromTheEncodedImage() throws Exception {
        String card = MECardFormatter.format("Zoë", "Lee", "+1 555 0100", "zoe@mail.example", "1 Main St", "Acme", "Chef");
        Bitmap bitmap = QREncoder.encodeQRCode(card, 400, true);
        assertEquals(bitmap.getWidth(), bitmap.getHeight());
        assertEquals(card, decode(bitmap));
    }
}
