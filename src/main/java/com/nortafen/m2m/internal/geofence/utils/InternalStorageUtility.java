package com.nortafen.m2m.internal.geofence.utils;

import com.nortafen.m2m.internal.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class InternalStorageUtility {

    /**
     * Java-serializes obj into a byte array. Returns null when an IOException occurs, so callers
     * must handle null.
     */
    public static byte[] serialize(Serializable obj) {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ObjectOutputStream o = new ObjectOutputStream(b);
			o.writeObject(obj);
            o.close();
            bytes = b.toByteArray();
		} catch (IOException ex) {
			Log.error("TAG", "DatabaseManager.serializeObject", ex);
		}
        return bytes;
    }
}
