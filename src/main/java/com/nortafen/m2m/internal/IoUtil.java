/*
 * Saves and loads a single object per file with Java serialization. Reads return null instead of
 * throwing when the file is absent or cannot be deserialized. Writes go to a sibling ".tmp" file,
 * which is renamed over the target only after the object has been fully written.
 */
package com.nortafen.m2m.internal;

import com.nortafen.m2m.internal.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of one object per file.
 */
public final class IoUtil {
    private static final String TAG = "inmarket." + IoUtil.class.getSimpleName();

    private IoUtil() {
    }

    /**
     * Returns null when the file is missing or does not hold a readable object.
     */
    public static Object readObject(File file) {
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fis)) {
            return in.readObject();
        } catch (Exception e) {
            Log.error(TAG, "Unable to read " + file, e);
            return null;
        }
    }

    public static boolean writeObject(File file, Object object) {
        // Writing to a side file first means a failed write leaves any earlier copy of the target
        // untouched. The method's result is whatever renameTo reports.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp); ObjectOutputStream out = new ObjectOutputStream(fos)) {
            out.writeObject(object);
        } catch (Exception e) {
            Log.error(TAG, "Unable to write " + file, e);
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }
}
