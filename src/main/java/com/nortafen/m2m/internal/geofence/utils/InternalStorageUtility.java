/*
 * Persists objects with Java serialization in the app's private storage. serialize turns an object
 * into bytes in memory; storeLocations hands a location list to an ObjectWriter thread that writes
 * it to LOCATIONS_FILE, and ObjectReader reads a file back on its own thread and reports the
 * result to a Handler. Failures are logged or posted as messages, never thrown to the caller.
 */
package com.nortafen.m2m.internal.geofence.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.geofence.locations.IMLocation;
import com.nortafen.m2m.internal.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class InternalStorageUtility {

    /**
     * Any IOException, such as NotSerializableException for an object graph with an unserializable
     * member, is logged and yields null instead of bytes.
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
        // Fields are set before start so the new thread sees them. With no context in State the
        // thread is never started, and join on the returned Thread returns at once.
        ObjectWriter writer = new ObjectWriter();
        writer.context = State.getInstance().getContext();
        writer.fileName = LOCATIONS_FILE;
        writer.object = locations;
        if (writer.context != null) {
            writer.start();
        }
        return writer;
    }

    static final class ObjectWriter
    extends Thread
    {
			Context context;
			String fileName;
			Serializable object;
		
			@Override
			public void run()
			{
					try
					{
							// MODE_PRIVATE replaces earlier file contents instead of appending, so
							// each store writes a full snapshot of the list.
							final FileOutputStream fos = this.context.openFileOutput(this.fileName,
									                                                 Context.MODE_PRIVATE);
							try
							{
									final ObjectOutputStream oos = new ObjectOutputStream(fos);
									oos.writeObject(this.object);
									oos.close();
							}
							finally
							{
									// Closes the file stream even when creating or writing the
									// ObjectOutputStream throws; closing it again after oos.close
									// does no harm.
									fos.close();
							}
							Log.verbose("TAG",
									    "Success writing '" + fileName + "' to local storage directory");
					}
					catch (Exception x)
					{
							// Any failure, including an element that is not serializable, is only
							// logged; the caller is not told.
							Log.error("TAG",
									  "Error writing " + object.getClass() + " to " + StringUtil.quote(fileName),
									  x);
					}
			}
    }

    /**
     * Reads one serialized object from fileName and posts it to handler: what 1 carries the
     * object, what 0 carries the exception, a missing file arriving as FileNotFoundException.
     * context, fileName and handler must be set before start.
     */
    static final class ObjectReader extends Thread {
  
     Context context;
     String fileName;
     Handler handler;
  
      public void run() {
        Message msg;
        FileInputStream fis = null;
        try {
          fis = this.context.openFileInput(this.fileName);
          ObjectInputStream ois = new ObjectInputStream(fis);
          Object obj = ois.readObject();
          ois.close();
          msg = Message.obtain(this.handler, 1, obj);
        }
        catch (FileNotFoundException fnf) {
          msg = Message.obtain(this.handler, 0, fnf);
        } catch (Exception x) {
          msg = Message.obtain(this.handler, 0, x);
        } finally {
          if (fis != null) {
            try {
              fis.close();
            } catch (IOException ignored) {
            }
          }
        }
    
        // Sent after the finally block, so the stream is already closed when the handler receives
        // the message.
        this.handler.sendMessage(msg);
      }
   }
}
