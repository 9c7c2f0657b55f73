/*
 * Drives HistoryActivity against scans recorded through the resolver URL. The screen must load
 * them, filter favorites, share, resolve a tapped row, and delete rows both in its list and in the
 * StandInServer store. Much of this work finishes on other threads, so each check that depends on
 * it goes through waitFor, which idles the main looper between polls. A second test puts a
 * directory at the database path to reach the error alert. A third favorites a row whose code
 * holds an encoded percent.
 */
package com.MeltaRa.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.actions.SLActionExecutor;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.sharing.ShareButton;
import com.MeltaRa.sharing.ShareDialog;
import com.MeltaRa.view.dialog.HistoryContextMenuDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Supplies the user id under which the server store is queried and cleared.
     */
    private SDKManager sdk;

    @Before
    public void setUp() {
        StandInServer.start();
        sdk = SDKManager.getInstance(RuntimeEnvironment.getApplication());
        // the server starts with no history for this user (other tests scan as the same user)
        StandInServer.store.deleteScans(sdk.getUserId(), null);
        // a fresh process: a scanner screen of an earlier test may have switched the browser prompt on
        SLActionExecutor.setShowBrowserPrompt(false);
    }

    /** The resolver records a scan for this user, as scanning the code does. */
    private void scanOnServer(String barcode, String type) throws Exception {
        // The resolver URL carries only the code and type. Reading the whole body completes the
        // request before the next scan, and the short sleep spaces consecutive scans a few
        // milliseconds apart.
        HttpURLConnection c = (HttpURLConnection) new URL(sdk.getBarcodeResolverUrl(barcode, type, null, null)).openConnection();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
        Thread.sleep(5);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Polls at most 200 times, 25 ms apart (about 5 s), idling the main looper each round so
        // results posted from background threads reach the UI; the final assert fails the test on
        // timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view with no recycled view, so its texts reflect the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(View row) {
        // Depends on the row layout: child 1 of the row is a group whose child 0 is the title
        // text.
        return ((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) row).getChildAt(1)).getChildAt(0)).getText().toString();
    }

    @Test
    public void historySyncsFiltersFavoritesSharesResolvesAndDeletesAll() throws Exception {
        scanOnServer("012345678905", "[E0");
        scanOnServer("http://acme.example/x", "QR");

        Intent open = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra(HistoryActivity.HIST_UPDATE, "false");
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, open).setup();
        HistoryActivity history = controller.get();
        controller.windowFocusChanged(true);
        final ListView list = history.getListView();
        // Rows list newest first: the website, scanned second, is row 0 and the product code is
        // row 1, each titled by its resolved name.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Website", title(row(list, 0)));
        assertEquals("Fizzy Cola & Lime 12 oz Can", title(row(list, 1)));

        // long-press the cola, add it to favorites, then show favorites only
        history.onItemLongClick(list, row(list, 1), 1, list.getAdapter().getItemId(1));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof HistoryContextMenuDialog);
        menu.findViewById(R.id.hist_menu_favorite).performClick();
        ((RadioGroup) history.findViewById(R.id.filterSelectSegment)).check(R.id.filter_favorites);
        // With the favorites filter on, only the product just favorited remains; switching back to
        // all restores both rows.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Fizzy Cola & Lime 12 oz Can", title(row(list, 0)));
        ((RadioGroup) history.findViewById(R.id.filterSelectSegment)).check(R.id.filter_all);
        assertEquals(2, list.getAdapter().getCount());

        // the row's share button opens the share dialog
        View shareRow = row(list, 0);
        // The share button is the row's fourth direct child, which again ties the test to the row
        // layout.
        ShareButton share = (ShareButton) ((android.view.ViewGroup) shareRow).getChildAt(3);
        share.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // tapping a row resolves it again
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
        // The started activity is awaited rather than checked at once, because the resolve
        // finishes later.
        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
        Intent started = shadowOf(history).getNextStartedActivity();
        assertNotNull(started);

        // the context menu's delete removes the row here and on the server
        history.onItemLongClick(list, row(list, 0), 0, list.getAdapter().getItemId(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.hist_menu_delete).performClick();
        // Row 0 is the website, so the list drops to one row at once, while the server copy goes
        // later and leaves only the product code.
        assertEquals(1, list.getAdapter().getCount());
        waitFor(() -> StandInServer.store.scans(sdk.getUserId()).size() == 1);
        assertEquals("012345678905", StandInServer.store.scans(sdk.getUserId()).get(0).barcode);

        // delete all: local rows and the server's history
        assertTrue(shadowOf(history).clickMenuItem(R.id.delete_all));
        // Delete all clears the adapter immediately; the server's list empties afterwards.
        assertEquals(0, list.getAdapter().getCount());
        waitFor(() -> StandInServer.store.scans(sdk.getUserId()).isEmpty());
    }

    @Test
    public void aDatabaseThatCannotOpenShowsAnAlertAndClosingItEndsTheScreen() throws Exception {
        // a folder where the database file should be: opening it fails
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("MeltaRa_scan_db").mkdirs());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof com.MeltaRa.view.dialog.SLAlertDialog);
        alert.dismiss();
        // Idling after the dismiss runs whatever the dismissal posted; only then is the activity
        // finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(history.isFinishing());
    }

    @Test
    public void aFavoriteIsFoundBelowOtherRowsWhenItsCodeHoldsAnEncodedPercent() throws Exception {
        // The encoded-percent code is scanned first, so it ends up as row 1, below the newer
        // website.
        scanOnServer("a%2541", "QR");
        scanOnServer("http://acme.example/y", "QR");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra(HistoryActivity.HIST_UPDATE, "false");
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, open).setup();
        controller.windowFocusChanged(true);
        HistoryActivity history = controller.get();
        final ListView list = history.getListView();
        waitFor(() -> list.getAdapter().getCount() == 2);

        history.onItemLongClick(list, row(list, 1), 1, list.getAdapter().getItemId(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.hist_menu_favorite).performClick();
        ((RadioGroup) history.findViewById(R.id.filterSelectSegment)).check(R.id.filter_favorites);
        // Exactly one favorite must match, the encoded-percent row, even though it was not at the
        // top.
        assertEquals(1, list.getAdapter().getCount());
    }
}
