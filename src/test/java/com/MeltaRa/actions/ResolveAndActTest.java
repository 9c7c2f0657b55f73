/*
 * Each test starts ScannerActivity through ScanTestSupport and types a code. It then waits until
 * the resolved actions show up as a started intent, a dialog or a toast, and checks the intent's
 * action, data, type and extras. waitFor polls a condition with a description, so the asynchronous
 * resolver answer is awaited rather than assumed. Two tests skip the typing: one feeds
 * hand-written response XML to DecodeResponseParser and passes the DecodeResult straight to
 * SLActionExecutor, and the other calls SDKManager directly.
 */
package com.MeltaRa.actions;

import static com.MeltaRa.scanner.ScanTestSupport.click;
import static com.MeltaRa.scanner.ScanTestSupport.dialogWith;
import static com.MeltaRa.scanner.ScanTestSupport.startScanner;
import static com.MeltaRa.scanner.ScanTestSupport.typeCode;
import static com.MeltaRa.scanner.ScanTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Contacts;
import android.widget.ListView;

import com.MeltaRa.BarcodeScanner.DecodeResponseParser;
import com.MeltaRa.BarcodeScanner.DecodeResult;
import com.MeltaRa.Menu;
import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.lists.ScanListItem;
import com.MeltaRa.navDrawer.WebViewActivity;
import com.MeltaRa.scanner.ScanTestSupport;
import com.MeltaRa.scanner.ScannerActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A resolved code's actions, from the resolver's answer through the parser to the executor. */
@RunWith(RobolectricTestRunner.class)
public class ResolveAndActTest {

    /** The scanner hands the browser-prompt setting to the executor's static; leave it off for other screens' tests. */
    @After
    public void browserPromptOff() {
        SLActionExecutor.setShowBrowserPrompt(false);
    }

    /** Types the code, lets the resolver answer, and returns the first screen the action opens. */
    private static Intent act(ScannerActivity a, String code) {
        typeCode(a, code);
        // A one-element array lets the lambda store the intent it found. Since
        // getNextStartedActivity consumes each intent, a later call on the same scanner sees only
        // what the new code started.
        final Intent[] started = new Intent[1];
        waitFor("an action for " + code, () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void telDials() {
        Intent i = act(startScanner().get(), "tel:5551234");
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("tel:5551234"), i.getData());
    }

    @Test
    public void contactIsInsertedWithItsFields() {
        Intent i = act(startScanner().get(), "MECARD:N:Lee,Ann;ADR:1 Main St;ORG:Acme;NOTE:VIP;;");
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals(Contacts.People.CONTENT_URI, i.getData());
        // The N field holds last name, comma, first name, while the contact extra must read first
        // name, space, last name.
        assertEquals("Ann Lee", i.getStringExtra(Contacts.Intents.Insert.NAME));
        assertEquals("Acme", i.getStringExtra(Contacts.Intents.Insert.COMPANY));
        assertEquals("1 Main St", i.getStringExtra(Contacts.Intents.Insert.POSTAL));
        // NOTE comes out with a trailing newline.
        assertEquals("VIP\n", i.getStringExtra(Contacts.Intents.Insert.NOTES));
    }

    @Test
    public void smsOpensTheMessageEditor() {
        // In SMSTO the number sits between the first and second colons, and the rest is the
        // message body.
        Intent i = act(startScanner().get(), "SMSTO:5550100:See you at 8");
        assertEquals("vnd.android-dir/mms-sms", i.getType());
        assertEquals("5550100", i.getStringExtra("address"));
        assertEquals("See you at 8", i.getStringExtra("sms_body"));
    }

    @Test
    public void plusStaysInSmsNumbersAndMailAddresses() {
        ScannerActivity a = startScanner().get();
        // A plus sign must survive as itself rather than be decoded to a space, both in the sms
        // query form and inside a mailto address.
        assertEquals("+15551746730", act(a, "sms:+15551746730?body=hi").getStringExtra("address"));
        // The mail intent is read from the chooser's EXTRA_INTENT, as in the e-mail test.
        Intent i = act(a, "mailto:first+tag@example.org").getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"first+tag@example.org"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aCodeScannedBeforeShowsHowOften() {
        ScannerActivity a = startScanner().get();
        act(a, "tel:5550142");
        // The repeat scan must still act, and a toast must report the count of 2.
        assertEquals(Uri.parse("tel:5550142"), act(a, "tel:5550142").getData());
        assertTrue(ShadowToast.showedToast("Scanned 2 times"));
    }

    @Test
    public void mmsIsNotTakenForAnSms() {
        // Same message-editor type as an SMS, but the subject extra must be kept.
        Intent i = act(startScanner().get(), "mms:5550100?subject=Photo&body=Look");
        assertEquals("vnd.android-dir/mms-sms", i.getType());
        assertEquals("Photo", i.getStringExtra("subject"));
        assertEquals("Look", i.getStringExtra("sms_body"));
    }

    @Test
    public void emailOffersTheMailApps() {
        Intent chooser = act(startScanner().get(), "mailto:ann@example.com?subject=Hi&body=Hello");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent i = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", i.getType());
        assertArrayEquals(new String[] {"ann@example.com"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webAsksFirstThenOpensTheBrowser() {
        ScannerActivity a = startScanner().get();
        typeCode(a, "http://example.com/page");
        String title = a.getString(R.string.title_browser_prompt);
        // Web codes go through a prompt whose title and URL are both shown. Only the go button
        // opens the page, so this test waits for the dialog instead of an intent.
        waitFor("browser prompt", () -> dialogWith(title) != null);
        assertNotNull(dialogWith("http://example.com/page"));
        click(dialogWith(title), a.getString(R.string.cmd_go));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("http://example.com/page"), i.getData());
    }

    @Test
    public void calendarEventIsAdded() {
        Intent i = act(startScanner().get(), "BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20261224T180000Z\n"
                + "DTEND:20261224T230000Z\nLOCATION:Home\nEND:VEVENT");
        assertEquals(Intent.ACTION_EDIT, i.getAction());
        assertEquals("vnd.android.cursor.item/event", i.getType());
        // The extras are milliseconds, divided down to epoch seconds; the two expected values
        // differ by 18000, the five hours between DTSTART and DTEND.
        assertEquals(1798135200L, i.getLongExtra("beginTime", 0) / 1000);
        assertEquals(1798153200L, i.getLongExtra("endTime", 0) / 1000);
        assertEquals("Party", i.getStringExtra("title"));
        assertEquals("Home", i.getStringExtra("eventLocation"));
    }

    @Test
    public void failedActionFallsBackToItsPage() {
        // an event without a start time cannot be put in the calendar
        Intent i = act(startScanner().get(), "BEGIN:VEVENT\nSUMMARY:Someday\nEND:VEVENT");
        // Instead of a calendar intent, the fallback opens WebViewActivity; the data string
        // doubles as the assertion message, so a failure shows the URL.
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getDataString(), i.getDataString().contains("action=exec&typeid=8"));
    }

    @Test
    public void eachSystemInfoIsShownOnce() {
        ScannerActivity a = startScanner().get();
        // A response with status code 0 and two info systems; the parser must keep both, and the
        // executor must toast each.
        String xml = "<response>\n <system type=\"status\"><property name=\"code\" type=\"tx\">0</property></system>\n"
                + " <system type=\"info\">\n  <property name=\"info\" type=\"tx\">first</property>\n </system>\n"
                + " <system type=\"info\"><property name=\"info\" type=\"tx\">second</property></system>\n</response>";
        DecodeResult result = DecodeResponseParser.getInstance(false)
                .parseDecodeResult(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, result.getStatusCode());
        SLActionExecutor.getInstance(a, a).doActions(result);
        // Waiting on the second toast and then checking the first shows that both were shown; the
        // test does not count repeats.
        waitFor("the second toast", () -> ShadowToast.showedToast("second"));
        assertTrue(ShadowToast.showedToast("first"));
    }

    @Test
    public void severalActionsOpenTheMenuAndARowRunsIt() {
        ScannerActivity a = startScanner().get();
        Intent i = act(a, "MECARD:N:Lee,Ann;TEL:5551234;EMAIL:ann@example.com;;");
        // A card with a phone number and an e-mail address yields three actions, so the executor
        // opens Menu instead of acting.
        assertEquals(Menu.class.getName(), i.getComponent().getClassName());

        Menu menu = Robolectric.buildActivity(Menu.class, i).setup().get();
        ListView list = menu.getListView();
        assertEquals(3, list.getAdapter().getCount());
        List<String> rows = new ArrayList<String>();
        for (int p = 0; p < 3; p++) {
            rows.add(ScanTestSupport.texts(list.getAdapter().getView(p, null, list)).get(0));
        }
        assertEquals("[Add contact, Call 5551234, Send e-mail]", rows.toString());
        assertTrue(list.getAdapter().getView(1, null, list) instanceof ScanListItem);

        // Clicking row 1, the call row, must start the dial intent from the menu activity.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        final Intent[] started = new Intent[1];
        waitFor("the call", () -> (started[0] = shadowOf(menu).getNextStartedActivity()) != null);
        assertEquals(Uri.parse("tel:5551234"), started[0].getData());
    }

    @Test
    public void serverFailureShowsTheServerErrorDialog() {
        ScannerActivity a = startScanner().get();
        // A code of only spaces must lead to the server error dialog.
        typeCode(a, "   ");
        String message = a.getString(R.string.msg_bad_sl_connection_pending);
        waitFor("server error dialog", () -> dialogWith(message) != null);
    }

    @Test
    public void noNetworkShowsTheNetworkErrorDialog() {
        ScannerActivity a = startScanner().get();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Both the active network and the proxy port are changed before typing; the previous port
        // is put back in finally even if the wait fails.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            typeCode(a, "tel:5551234");
            String message = a.getString(R.string.msg_no_connection_pendingscan);
            waitFor("network error dialog", () -> dialogWith(message) != null);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void licenceActivationIsRefused() {
        ScannerActivity a = startScanner().get();
        // -1 marks "no answer yet". The callback overwrites it, and the test waits for 0 or 1 and
        // requires 1.
        final int[] status = {-1};
        SDKManager.getInstance(a).actvateLicense((s, m) -> status[0] = s);
        waitFor("activation answer", () -> status[0] == 1 || status[0] == 0);
        assertEquals(1, status[0]);
    }
}
