/*
 * Checks user id sharing between apps. A high-priority receiver for the id request answers with an
 * older id, its timestamp and ad info, and a guard broadcast makes the stored user data adopt that
 * older id. Then limit_ad_tracking is switched on in the ad identifier preferences, and the next
 * guard run must replace the shared id with a new one.
 */
package com.talvato.android.quinoa.lib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.ads.b.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserIdSharingTest {

    @Test
    public void oldestIdOfTheAppsIsKeptUntilLimitAdTrackingIsSwitchedOn() throws Exception {
        final Application app = SdkTestSupport.startedApp(27, null);
        final UserDataManager userData = new UserDataManager(new QuinoaContext(app));
        // This app's id has timestamp 5000, later than the 3000 the other app reports, so the
        // other app's id is the older one.
        userData.saveUserId("this-app-user", 5000L);
        final String adId = a_2.a(app).a();
        // Another app with the SDK answers first with an older id and the same ad info.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = getResultExtras(true);
                extras.putStringArrayList(UserIdResultReceiver.EXTRA_USER_IDS, list("other-app-user"));
                extras.putStringArrayList(UserIdResultReceiver.EXTRA_USER_ID_TIMESTAMPS, list("3000"));
                extras.putStringArrayList(UserIdResultReceiver.EXTRA_AD_USER_IDS, list(adId));
                extras.putStringArrayList(UserIdResultReceiver.EXTRA_LIMIT_AD_TRACKING_ENABLED_VALUES, list("false"));
                extras.putStringArrayList(UserIdResultReceiver.EXTRA_AD_USER_ID_TIMESTAMPS, list("3000"));
                setResultExtras(extras);
            }
        }, priority(new IntentFilter(UserIdRequestReceiver.ACTION_GET_USER_ID)), Context.RECEIVER_EXPORTED);

        app.sendBroadcast(new Intent(app, UserIdGuardReceiver.class));
        SdkTestSupport.await(() -> "other-app-user".equals(userData.getUserId()) && userData.hasAdvertisingInfo());
        // The sleep and main looper idle let any further queued work run, so the asserts see the
        // values after it has finished.
        Thread.sleep(200);
        shadowOf(app.getMainLooper()).idle();
        assertEquals("other-app-user", userData.getUserId());
        assertEquals(3000L, userData.getCreationTimestamp());
        assertEquals(adId, userData.getAdUserId());
        assertFalse(userData.isLimitAdTrackingEnabled());

        // The user limits ad tracking: the next guard run makes a new id, older than the stored one.
        app.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE).edit()
                .putBoolean("limit_ad_tracking", true).commit();
        // With limit_ad_tracking now true, this guard run must drop the id adopted from the other
        // app.
        app.sendBroadcast(new Intent(app, UserIdGuardReceiver.class));
        SdkTestSupport.await(() -> userData.isLimitAdTrackingEnabled());
        assertFalse("other-app-user".equals(userData.getUserId()));
        assertEquals(2000L, userData.getCreationTimestamp());
        assertTrue(userData.hasUserId());
    }

    private static IntentFilter priority(IntentFilter filter) {
        // Priority 1000 puts this receiver ahead of lower-priority receivers for the same action.
        filter.setPriority(1000);
        return filter;
    }

    /**
     * Returns a mutable ArrayList because Bundle.putStringArrayList takes an ArrayList, not a
     * List.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
