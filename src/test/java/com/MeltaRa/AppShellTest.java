/*
 * Robolectric tests of the app shell: drawer navigation, About with its read-only terms, the Help
 * topics, user registration and the network client. Drawer and screen tests act on views and read
 * the intents the activity queued. The registration and network tests start StandInServer and use
 * await() to poll the main looper until background work posts its result. They then check what the
 * server stored or what the response handler received.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.MeltaRa.app.AppManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.history.RegistrationManager;
import com.MeltaRa.navDrawer.AboutActivity;
import com.MeltaRa.navDrawer.EulaActivity;
import com.MeltaRa.navDrawer.HelpActivity;
import com.MeltaRa.network.NetworkClient;

import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Drawer navigation, About, Help, the network client and the user registration. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * The Robolectric application is cast to the app's AppManager class, so the manifest must name
     * that class.
     */
    private final AppManager app = (AppManager) RuntimeEnvironment.getApplication();

    /** Runs the main thread until the condition holds or five seconds pass. */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 100 polls with 50 ms sleeps come to about 5 s; the idle and check after the loop catch a
        // result posted during the last sleep.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private static Intent tapDrawerEntry(Activity activity, int entryId) {
        View entry = activity.findViewById(entryId);
        // The entry must be hidden before the drawer opens and hidden again after the tap, so each
        // call also shows that the drawer closes.
        assertFalse(entry.isShown());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(entry.isShown());
        entry.performClick();
        assertFalse(entry.isShown());
        // Returns null when the tap started nothing; the intent is taken off the queue, so a later
        // call sees only newer starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawer_opensScreensNothingElseStarts() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("com.MeltaRa.hub.HubActivity", tapDrawerEntry(about, R.id.nav_hub).getComponent().getClassName());
        assertEquals("com.MeltaRa.navDrawer.FeedListActivity",
                tapDrawerEntry(about, R.id.nav_live_feed).getComponent().getClassName());
        Intent history = tapDrawerEntry(about, R.id.nav_history);
        assertEquals("com.MeltaRa.history.HistoryActivity", history.getComponent().getClassName());
        // The drawer passes hist_update as the string "false", while the hub's history tile passes
        // "true" after fetching.
        assertEquals("false", history.getExtras().getString("hist_update"));
        Intent settings = tapDrawerEntry(about, R.id.nav_settings);
        assertEquals("com.MeltaRa.setting.SettingsActivity", settings.getComponent().getClassName());
        assertTrue(settings.getExtras().getBoolean("browser_prompt_config"));
        // search and gallery belong to the scanner: elsewhere they are not listed
        assertNull(about.findViewById(R.id.search));
        assertNull(about.findViewById(R.id.gallery));
        // the screen itself is not started again
        assertNull(tapDrawerEntry(about, R.id.nav_about));
    }

    @Test
    public void about_showsVersion_andTermsReadOnly() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The expected text is built from BuildConfig.VERSION_NAME, so the check follows the
        // build's version without edits.
        assertEquals("Version " + BuildConfig.VERSION_NAME,
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        about.findViewById(R.id.about_terms).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        // The intent About started is handed to EulaActivity, which in this mode shows only the
        // confirm button.
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, terms).setup().get();
        assertTrue(eula.findViewById(R.id.eulabtnconfirm).isShown());
        assertFalse(eula.findViewById(R.id.eulabtnagree).isShown());
        eula.findViewById(R.id.eulabtnconfirm).performClick();
        assertTrue(eula.isFinishing());
        // Confirming from About only closes the screen; the stored EULA agreement stays false.
        assertFalse(com.MeltaRa.manager.SLPreferenceManager.getInstance(app).getEulaAgreed());
    }

    @Test
    public void help_showsTheTopicOfItsType() {
        // The type extra picks the topic: help_scanning and help_faq each map to their own title
        // string.
        Intent intent = new Intent(app, HelpActivity.class).putExtra("type", "help_scanning");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.help_scanning_title),
                ((TextView) help.findViewById(R.id.help_title)).getText().toString());

        help = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class).putExtra("type", "help_faq")).setup().get();
        assertEquals(app.getString(R.string.help_faq_title),
                ((TextView) help.findViewById(R.id.help_title)).getText().toString());
    }

    @Test
    public void registration_postsTheLearnedAdvertisingIdToTheMobileUserApi() throws Exception {
        // Taken before registering, so a registered time at or after it shows this run's
        // registration and not an older record.
        long start = System.currentTimeMillis();
        StandInServer.start();
        SDKManager sdk = SDKManager.getInstance(app);
        // the app asked Play services for the advertising id when it started
        String adId = com.google.android.gms.ads.b.a_2.a(app).a();
        // Polled because the SDK's device info may not yet hold the advertising id when the test
        // begins.
        assertTrue(await(() -> adId.equals(sdk.getDeviceInfo().getGoogleAdvertisingId())));

        new RegistrationManager().register(app);

        // Polls the server's store until this user's record has a registered time no earlier than
        // start; the record is then read again for the field checks.
        assertTrue(await(() -> {
            Map<String, String> user = StandInServer.store.user(sdk.getUserId());
            return user != null && Long.parseLong(user.get("registered")) >= start;
        }));
        Map<String, String> user = StandInServer.store.user(sdk.getUserId());
        assertEquals(adId, user.get("adId"));
        assertEquals("fground", user.get("locationSetting"));
    }

    @Test
    public void networkClient_holdsAnswersWhilePaused_andReportsHttpErrors() throws Exception {
        StandInServer.start();
        // A one-element array lets the anonymous handler store a result that the test thread
        // reads.
        final String[] result = new String[1];
        NetworkClient client = new NetworkClient(app, new NetworkClient.NetworkResponseHandler() {
            @Override
            public void handleNetworkFailure(String error, int statusCode) {
                result[0] = "failure " + statusCode;
            }

            @Override
            public void handleNetworkSuccess(InputStream in) {
                result[0] = "success";
            }
        });
        client.sendRequest("http://barcodes.example/legal/terms.html", false);
        // A real second plus another five seconds of polling with no result shows that the new
        // client holds its answer until it is resumed.
        Thread.sleep(1000);
        assertFalse(await(() -> result[0] != null));
        // resume() hands over the held answer before it returns, so the result is checked at once,
        // without polling.
        client.resume();
        assertEquals("success", result[0]);

        // Cleared so the await below waits for the second answer only.
        result[0] = null;
        client.sendRequest("http://barcodes.example/legal/missing.html", false);
        assertTrue(await(() -> result[0] != null));
        // The missing page comes back as a 404, which reaches handleNetworkFailure with that
        // status.
        assertEquals("failure 404", result[0]);
    }
}
