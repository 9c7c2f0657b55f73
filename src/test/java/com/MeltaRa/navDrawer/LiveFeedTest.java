/*
 * Checks the live feeds, FeedListActivity and LiveFeedOld, against scans recorded through the
 * resolver. Rows appear newest first and new scans arrive by polling. Pausing stops the polls, a
 * refresh leaves a single poll chain, and a tap saves the scan to history and resolves it. Poll
 * counts come from LiveFeedService.requestCount, and idleSeconds advances the main looper's clock
 * so scheduled polls run without real waiting. Unlike the history tests, the store is not cleared,
 * so scans from earlier tests remain as older rows.
 */
package com.MeltaRa.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.MeltaRa.LiveFeedOld;
import com.MeltaRa.R;
import com.MeltaRa.app.AppManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.manager.SLPreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.LiveFeedService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LiveFeedTest {

    private SDKManager sdk;

    @Before
    public void setUp() {
        StandInServer.start();
        sdk = SDKManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Someone scans a code: the resolver records it. */
    private void scanOnServer(String barcode, String type) throws Exception {
        // Drains the body so the whole response is read before the test goes on; the pause spaces
        // scans a few milliseconds apart.
        HttpURLConnection c = (HttpURLConnection) new URL(sdk.getBarcodeResolverUrl(barcode, type, null, null)).openConnection();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
        Thread.sleep(5);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Gives background work up to about 5 s (200 rounds of 25 ms) and runs queued main-looper
        // tasks each round.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Reads the title from a freshly built row view for that position.
        return ((TextView) row.findViewById(R.id.livefeed_row_title)).getText().toString();
    }

    private static Button button(View view, String text) {
        // Depth-first search of the view tree for the first Button whose text equals the given
        // text exactly; returns null when there is none.
        if (view instanceof Button && text.equals(((Button) view).getText().toString()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), text);
                if (b != null)
                    return b;
            }
        return null;
    }

    /** Lets polls due within the given time run. */
    private static void idleSeconds(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            // Each second: advance the looper clock by 1 s so polls due then run, sleep 100 ms for
            // their network answers, then run whatever those answers posted.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void feedShowsRecordedScansNewestFirstPollsWhileShownAndATapResolvesAndKeepsTheScan() throws Exception {
        scanOnServer("012345678905", "[E0");
        scanOnServer("http://acme.example/x", "QR");

        ActivityController<FeedListActivity> controller = Robolectric.buildActivity(FeedListActivity.class).setup();
        FeedListActivity feed = controller.get();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        // The first visit shows an intro dialog; tapping OK records in preferences that it was
        // shown.
        button(intro.getWindow().getDecorView(), "OK").performClick();
        assertTrue(SLPreferenceManager.getInstance(feed).getLivefeedIntroShown());

        // (the stand-in keeps scans of earlier tests too; those are older)
        final ListView list = (ListView) feed.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() >= 2);
        // The website was scanned last, so it tops the list, with the product code next.
        assertEquals("Website", title(list, 0));
        assertEquals("Fizzy Cola & Lime 12 oz Can", title(list, 1));
        final int shown = list.getAdapter().getCount();

        // a new scan comes in with the next poll, on top (feed times are in whole seconds)
        Thread.sleep(1100);
        scanOnServer("mailto:ann@mail.example", "QR");
        idleSeconds(5);
        // Five looper seconds cover one poll interval; after it the mailto scan sits on top,
        // titled E-mail.
        waitFor(() -> list.getAdapter().getCount() == shown + 1);
        assertEquals("E-mail", title(list, 0));

        // paused: no more polls
        controller.pause();
        int requests = LiveFeedService.requestCount();
        idleSeconds(12);
        // Twelve looper seconds span more than two 5 s intervals, yet no request is made while
        // paused.
        assertEquals(requests, LiveFeedService.requestCount());
        controller.resume();

        // the refresh menu reloads the whole feed
        Thread.sleep(1100);
        scanOnServer("tel:5551234", "QR");
        assertTrue(shadowOf(feed).clickMenuItem(R.id.livefeed_refresh));
        waitFor(() -> "Phone number".equals(title(list, 0)));
        // After the reload the four newest rows are phone, e-mail, website and product code, so
        // the product sits at index 3.
        assertEquals("Fizzy Cola & Lime 12 oz Can", title(list, 3));
        // the refresh leaves one poll chain: a poll each 5 s
        int beforePolls = LiveFeedService.requestCount();
        idleSeconds(10);
        // At one poll per 5 s, 10 s allow at most two requests; a second poll chain would make
        // more.
        assertTrue(LiveFeedService.requestCount() - beforePolls <= 2);

        // a tap stores the scan in history and resolves it
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, list.getAdapter().getItemId(3));
        // The tap stores the product code in history before returning, while the resolve's
        // activity start is awaited.
        assertTrue(((AppManager) RuntimeEnvironment.getApplication()).getmDBManager().historyItemExistsInDb("012345678905"));
        waitFor(() -> shadowOf(feed).peekNextStartedActivity() != null);
    }

    @Test
    public void theHubsLiveFeedPollsOnceAtATimeAndStopsWhenPaused() throws Exception {
        // Marks the intro as shown so no dialog covers this screen.
        SLPreferenceManager.getInstance(RuntimeEnvironment.getApplication()).setLivefeedIntroShown();
        scanOnServer("012345678905", "[E0");
        ActivityController<LiveFeedOld> controller = Robolectric.buildActivity(LiveFeedOld.class).setup();
        final ListView list = controller.get().getListView();
        waitFor(() -> list.getAdapter().getCount() > 0);
        // a quick pause and resume: the resume's load, then one poll chain
        int beforeResume = LiveFeedService.requestCount();
        controller.pause().resume();
        idleSeconds(10);
        // At most three requests in 10 s: one load on resume plus two 5 s polls; a chain left over
        // from before the pause would add more.
        assertTrue(LiveFeedService.requestCount() - beforeResume <= 3);
        controller.pause();
        int requests = LiveFeedService.requestCount();
        idleSeconds(12);
        assertEquals(requests, LiveFeedService.requestCount());
    }
}
