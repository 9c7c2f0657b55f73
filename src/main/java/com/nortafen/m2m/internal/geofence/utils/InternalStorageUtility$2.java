package com.nortafen.m2m.internal.geofence.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

 /**
  * Reads one serialized object from fileName and posts it to handler. what=1 carries the object;
  * what=0 carries the exception, including a missing file.
  */
 final class InternalStorageUtility$2 extends Thread {
  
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
    
     this.handler.sendMessage(msg);
   }
}
