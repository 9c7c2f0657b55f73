// Stand-in for shrunk ZXing Encoder: hands on to the real com.google.zxing.qrcode.encoder.Encoder.
package com.google.a.g.c;

import com.google.a.f_2;
import com.google.a.r;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;

public final class c_2 {
    private c_2() {
    }

    public static f a(String content, com.google.a.g.a.f level, Hashtable<f_2, String> hints) throws r {
        Map<EncodeHintType, Object> realHints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        if (hints != null) {
            for (Map.Entry<f_2, String> hint : hints.entrySet()) {
                realHints.put(hint.getKey().real, hint.getValue());
            }
        }
        try {
            return new f(Encoder.encode(content, level.real, realHints));
        } catch (WriterException e) {
            throw new r(e);
        }
    }
}
