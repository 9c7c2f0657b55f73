// Stand-in for Play services' AdvertisingIdClient (shrunk name): keeps one random advertising id on the device.
package com.google.android.gms.ads.b;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.c_2;
import com.google.android.gms.common.d_2;
import com.google.android.gms.common.e;

import java.io.IOException;
import java.util.UUID;

public class a_2 {
    static final String PREFS = "com.google.android.gms.ads.identifier";
    static final String KEY_ID = "adid";
    static final String KEY_LIMIT = "limit_ad_tracking";

    /** The advertising id and the user's limit-ad-tracking choice; the id is made once and kept. */
    public static a_3 a(Context context) throws IOException, IllegalStateException, d_2, e {
        int status = c_2.a().a(context);
        if (status != c_2.SUCCESS) {
            throw new d_2(status);
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return new a_3(id, prefs.getBoolean(KEY_LIMIT, false));
    }

    /** Advertising id info (shrunk name). */
    public static class a_3 extends AdvertisingIdClient.Info {
        public a_3(String id, boolean limitAdTrackingEnabled) {
            super(id, limitAdTrackingEnabled);
        }

        public String a() {
            return getId();
        }

        public boolean b() {
            return isLimitAdTrackingEnabled();
        }
    }
}
