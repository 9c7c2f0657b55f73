package com.nortafen.m2m.internal.geofence.utils;

import android.content.Context;

import com.nortafen.m2m.internal.log.Log;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Background thread that serializes object into the app-private file fileName, replacing its
 * contents. All fields must be set before start(). Failures are only logged.
 */
final class InternalStorageUtility$1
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
								fos.close();
						}
						Log.verbose("TAG",
								    "Success writing '" + fileName + "' to local storage directory");
				}
				catch (Exception x)
				{
						Log.error("TAG",
								  "Error writing " + object.getClass() + " to " + StringUtil.quote(fileName),
								  x);
				}
		}
}
