// Stand-in for the shrunk MultiDex (android.support.c.a_2), handing on to the real android.support.multidex.MultiDex.
package android.support.c;

import android.content.Context;

import android.support.multidex.MultiDex;

public class a_2 {

    /** MultiDex.install */
    public static void a(Context context) {
        MultiDex.install(context);
    }
}
