/*
 * Robolectric tests of the hub screen that tap its tiles, the scanner iris and its options menu,
 * then read the intent each action starts. awaitStarted polls the main looper because some actions
 * start their activity only after background work finishes. One example is the history tile, which
 * fetches the user's scans from StandInServer and saves them in the local database. textView
 * searches a view tree depth-first for the first TextView whose text matches exactly; it is used
 * to tap an entry inside the help dialog.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.MeltaRa.app.AppManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.hub.HubActivity;
import com.MeltaRa.lists.ScanDBRecordItem;
import com.MeltaRa.view.SLHubItemView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.Store;

/** The hub screen: its tiles, the iris and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    /**
     * Cast to the app's own application class so its database manager can be reached.
     */
    private final AppManager app = (AppManager) RuntimeEnvironment.getApplication();

    private static Intent awaitStarted(android.app.Activity activity) throws InterruptedException {
        // Up to 100 polls with 50 ms sleeps, about five seconds; returns null if nothing was
        // started in that time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Taking the intent removes it from the queue, so consecutive calls in one test see
            // successive starts.
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    private static TextView textView(View view, String text) {
        // contentEquals compares characters only, so spans on the CharSequence do not affect the
        // match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tiles_showFeatures_andHistoryFetchesTheServerList() throws Exception {
        StandInServer.start();
        String user = SDKManager.getInstance(app).getUserId();
        // Seeds one scan for this user on the server before the hub opens; the history tile should
        // download it into the local database.
        StandInServer.store.addScan(user, new Store.Scan("http://shop.example/offer", "qr", "Spring offer", "icon_web",
                null, System.currentTimeMillis()));
        HubActivity hub = Robolectric.buildActivity(HubActivity.class).setup().get();

        assertEquals(app.getString(R.string.title_my_scans), ((SLHubItemView) hub.findViewById(R.id.hub_feature_1)).getText());
        assertEquals(app.getString(R.string.title_qr_card), ((SLHubItemView) hub.findViewById(R.id.hub_feature_2)).getText());
        assertEquals(app.getString(R.string.title_scan_Live), ((SLHubItemView) hub.findViewById(R.id.hub_feature_3)).getText());
        assertEquals(app.getString(R.string.cmd_more), ((SLHubItemView) hub.findViewById(R.id.hub_feature_4)).getText());

        hub.findViewById(R.id.hub_feature_1).performClick();
        Intent history = awaitStarted(hub);
        assertEquals("com.MeltaRa.history.HistoryActivity", history.getComponent().getClassName());
        // "true" marks that the server list was fetched; the unreachable-server test below expects
        // "false".
        assertEquals("true", history.getExtras().getString("hist_update"));
        // Looks up the seeded URL in the local database to show that the fetched list was stored,
        // title included.
        ScanDBRecordItem row = app.getmDBManager().getHistoryByBarcode("http://shop.example/offer");
        assertNotNull(row);
        assertEquals("Spring offer", row.title);
    }

    @Test
    public void history_serverUnreachable_opensStoredHistory() throws Exception {
        StandInServer.start();
        // Points the HTTP proxy port at 1, where nothing is expected to listen, so the history
        // fetch fails and the hub opens the stored history with hist_update "false".
        System.setProperty("http.proxyPort", "1");
        try {
            HubActivity hub = Robolectric.buildActivity(HubActivity.class).setup().get();
            hub.findViewById(R.id.hub_feature_1).performClick();
            assertEquals("false", awaitStarted(hub).getExtras().getString("hist_update"));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void iris_opensTransit_whichGoesOnToTheScanner() throws Exception {
        HubActivity hub = Robolectric.buildActivity(HubActivity.class).setup().get();
        View iris = hub.findViewById(R.id.hub_feature_scanner);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; advancing the main looper by 800 ms lets the delayed work
        // posted by the press run, and that work starts Transit.
        iris.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        Intent transit = shadowOf(hub).getNextStartedActivity();
        assertEquals(Transit.class.getName(), transit.getComponent().getClassName());
        // Transit is built with the intent the hub sent; it starts the scanner activity and
        // finishes itself at once.
        Transit step = Robolectric.buildActivity(Transit.class, transit).setup().get();
        assertEquals("com.MeltaRa.scanner.ScannerActivity", shadowOf(step).getNextStartedActivity().getComponent().getClassName());
        assertTrue(step.isFinishing());
    }

    @Test
    public void createCode_firstTimeOpensTheCardIntro() throws Exception {
        HubActivity hub = Robolectric.buildActivity(HubActivity.class).setup().get();
        // In a fresh test app state the card intro has not been seen, so this tile opens
        // QRCardIntro.
        hub.findViewById(R.id.hub_feature_2).performClick();
        assertEquals(QRCardIntro.class.getName(), awaitStarted(hub).getComponent().getClassName());
    }

    @Test
    public void optionsMenu_about_settings_help() throws Exception {
        HubActivity hub = Robolectric.buildActivity(HubActivity.class).setup().get();

        // clickMenuItem returns whether the activity handled the item, so each assert also shows
        // that the item exists and is handled.
        assertTrue(shadowOf(hub).clickMenuItem(R.id.about));
        assertEquals("com.MeltaRa.navDrawer.AboutActivity", awaitStarted(hub).getComponent().getClassName());

        assertTrue(shadowOf(hub).clickMenuItem(R.id.more));
        Intent settings = awaitStarted(hub);
        assertEquals("com.MeltaRa.setting.SettingsActivity", settings.getComponent().getClassName());
        assertTrue(settings.getExtras().getBoolean("browser_prompt_config"));

        assertTrue(shadowOf(hub).clickMenuItem(R.id.help));
        // The help item opens a dialog, not an activity; the FAQ entry is found in it by its title
        // text.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        textView(help.getWindow().getDecorView(), app.getString(R.string.help_faq_title)).performClick();
        Intent faq = awaitStarted(hub);
        assertEquals("com.MeltaRa.navDrawer.HelpActivity", faq.getComponent().getClassName());
        // The type extra tells HelpActivity which topic to show, as in the Help test of
        // AppShellTest.
        assertEquals("help_faq", faq.getStringExtra("type"));
    }
}
