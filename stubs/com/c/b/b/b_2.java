// Stand-in for the shrunk Ion request builders (com.koushikdutta.ion.builder.Builders).
package com.c.b.b;

import android.widget.ImageView;

import com.c.a.b.e;
import com.google.gson.JsonObject;

public class b_2 {

    public static class a_2 {
        /** Response of a loaded URL. */
        public interface a_3 {
            /** The body parsed as a JSON object. */
            e<JsonObject> a();
        }
    }

    public static class b_3 {
        /** Image request into an ImageView. */
        public interface a_2 {
            /** Placeholder shown while loading. */
            a_2 d(int resId);

            /** Image shown when loading fails. */
            a_2 c(int resId);

            /** Loads the image at the URL into the view. */
            e<ImageView> b(String url);
        }
    }
}
