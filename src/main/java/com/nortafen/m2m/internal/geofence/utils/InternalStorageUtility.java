package com.nortafen.m2m.internal.geofence.utils;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.geofence.locations.IMLocation;
import com.nortafen.m2m.internal.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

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

    public static final String LOCATIONS_FILE = "m2m_locations.ser";

    /**
     * The location's own data as carried by an IMLocation.
     */
    public static byte[] getLocationData(CP_Location location) {
        return serialize(location);
    }

    /**
     * Writes the locations to the app's private LOCATIONS_FILE on a background thread.
     */
    public static Thread storeLocations(ArrayList<IMLocation> locations) {
        InternalStorageUtility$1 writer = new InternalStorageUtility$1();
        writer.context = State.getInstance().getContext();
        writer.fileName = LOCATIONS_FILE;
        writer.object = locations;
        if (writer.context != null) {
            writer.start();
        }
        return writer;
    }
}
