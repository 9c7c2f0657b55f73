/*
 * Exercises WebViewActivity through its intents, its WebViewClient and its options menu. It checks
 * what the view loads for plain pages, PDFs, inline content and deep links, and which links leave
 * as intents. It also covers the share, like and browser menu items, the survey shown on back, the
 * browser prompt after a page error, and the response-cache path for landing-page assets. Most
 * checks read Robolectric's record of the last loaded URL or of the next started activity.
 */
package com.MeltaRa.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.MeltaRa.R;
import com.MeltaRa.manager.SLPreferenceManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String PAGE = "http://barcodes.example/products/fizzy-cola-12oz";
    private static final String BARCODE = "012345678905";
    /**
     * The share link carries the barcode and its type as a query; the share menu item sends a
     * shortened form of it.
     */
    private static final String SHARE = "http://barcodes.example/share?barcode=012345678905&btype=%5BE0";

    private Application app;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent landingPage() {
        // Builds the standard landing-page intent: the page URL as data, plus page name, 1D
        // display state, barcode and share link; tests copy and alter it.
        Intent i = new Intent(app, WebViewActivity.class);
        i.setData(Uri.parse(PAGE));
        i.putExtra(WebViewActivity.KEY_PAGE_NAME, "1d_landing");
        i.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE, WebViewActivity.WEBVIEW_DISPLAY_STATE_1D);
        i.putExtra(WebViewActivity.KEY_BARCODE_VALUE, BARCODE);
        i.putExtra(WebViewActivity.KEY_PAGE_SHAREURL, SHARE);
        return i;
    }

    private static WebViewActivity start(Intent i) {
        // setup() runs create, start and resume, so the page is already loading when this returns.
        return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
    }

    private static WebViewClient client(WebViewActivity a) {
        // Reads, from the web view's shadow, the client the activity installed, so its callbacks
        // can be called directly.
        return shadowOf(a.mWebView).getWebViewClient();
    }

    /** Runs the main looper until the condition holds (answers come from other threads); the web tests share it. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 400 rounds of 25 ms, about 10 s.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    @Test
    public void opensUriPdfPageContentAndDeepLink() {
        WebViewActivity page = start(landingPage());
        // A plain page URL is loaded as is.
        assertEquals(PAGE, shadowOf(page.mWebView).getLastLoadedUrl());

        Intent pdf = landingPage().setData(Uri.parse("http://barcodes.example/docs/manual.PDF"));
        // The extension check ignores case: .PDF is wrapped in PDF_VIEWER_URL too.
        assertEquals(WebViewActivity.PDF_VIEWER_URL + "http://barcodes.example/docs/manual.PDF",
                shadowOf(start(pdf).mWebView).getLastLoadedUrl());
        // the document's own query stays inside the viewer's url parameter
        pdf.setData(Uri.parse("http://barcodes.example/docs/manual.pdf?v=2&lang=en"));
        // In the expected string the query's ?, = and & are percent-encoded, so they do not become
        // parameters of the viewer URL.
        assertEquals(WebViewActivity.PDF_VIEWER_URL + "http://barcodes.example/docs/manual.pdf%3Fv%3D2%26lang%3Den",
                shadowOf(start(pdf).mWebView).getLastLoadedUrl());

        Intent content = new Intent(app, WebViewActivity.class);
        content.putExtra(WebViewActivity.KEY_PAGE_CONTENT, "<h1>Coupons</h1>");
        content.putExtra(WebViewActivity.KEY_PAGE_NAME, "couponwallet");
        WebViewActivity wallet = start(content);
        // Inline content is loaded as data rather than as a URL.
        assertEquals("<h1>Coupons</h1>", shadowOf(wallet.mWebView).getLastLoadData().data);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meltara://webview/http://barcodes.example/offer"));
        link.setClass(app, WebViewActivity.class);
        // For a deep link, the part after the webview host is loaded as the page URL.
        assertEquals("http://barcodes.example/offer", shadowOf(start(link).mWebView).getLastLoadedUrl());
    }

    @Test
    public void linksOtherThanHttpAreFiredOnceAsIntents() {
        WebViewActivity a = start(landingPage());
        // Drops any activity started during setup, so the following checks see only what the links
        // fire.
        shadowOf(a).getNextStartedActivity();

        assertTrue(client(a).shouldOverrideUrlLoading(a.mWebView, "tel:2175550101"));
        Intent fired = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fired.getAction());
        assertEquals("tel:2175550101", fired.getDataString());
        // The tel link returns true and starts exactly one ACTION_VIEW intent; it is neither
        // loaded nor fired twice.
        assertNull(shadowOf(a).getNextStartedActivity());

        assertTrue(client(a).shouldOverrideUrlLoading(a.mWebView, "http://barcodes.example/next"));
        assertEquals("http://barcodes.example/next", shadowOf(a.mWebView).getLastLoadedUrl());
        // An http link is loaded in the same web view and starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void menuSharesTheShortLinkLikesAndOpensTheBrowser() throws Exception {
        final WebViewActivity a = start(landingPage());
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // Three items; the test looks them up by ids 2 (browser), 3 (share) and 4 (like).
        assertEquals(3, menu.size());
        MenuItem like = menu.findItem(4);
        // The like icon starts disabled for a page not yet liked.
        assertEquals(R.drawable.bar_icon_like_disable, shadowOf(like.getIcon()).getCreatedFromResId());

        // Share: the share link is shortened, then sent with the app's name
        a.onOptionsItemSelected(menu.findItem(3));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String prefix = "I found this using the " + a.getString(R.string.app_name) + " mobile app: http://goo.gl/";
        // Only the prefix is checked; the test does not fix the ending of the shortened link.
        assertTrue(text, text.startsWith(prefix));

        // Like: sent to the like service, icon turns on and stays on when the page is opened again
        a.onOptionsItemSelected(like);
        // The icon switches at once; the favorites toast follows once the like request has been
        // answered.
        assertEquals(R.drawable.bar_icon_like_enable, shadowOf(like.getIcon()).getCreatedFromResId());
        waitFor(() -> a.getString(R.string.scan_history_saved_to_faves).equals(ShadowToast.getTextOfLatestToast()));
        Menu again = new RoboMenu(a);
        start(landingPage()).onCreateOptionsMenu(again);
        // A new activity for the same page builds its menu with the like already on.
        assertEquals(R.drawable.bar_icon_like_enable, shadowOf(again.findItem(4).getIcon()).getCreatedFromResId());

        // Open in Browser
        a.onOptionsItemSelected(menu.findItem(2));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE, browser.getDataString());
        // Open in Browser starts ACTION_VIEW for the page URL and finishes this activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void internalPagesAndSdkModeHaveNoMenu() {
        Intent sdk = landingPage().putExtra(WebViewActivity.SDK_MODE, true);
        Menu menu = new RoboMenu(app);
        start(sdk).onCreateOptionsMenu(menu);
        // SDK mode leaves the menu empty; the same menu object is then reused, which works because
        // it is still empty.
        assertEquals(0, menu.size());
        Intent internal = landingPage().putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE,
                WebViewActivity.WEBVIEW_DISPLAY_STATE_INTERNAL);
        start(internal).onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void backShowsTheSurveyOnTheSecondPageWhileTheSurveyIsDue() {
        SLPreferenceManager prefs = SLPreferenceManager.getInstance(app);
        WebViewActivity first = start(landingPage());
        // The first back press only finishes; on the second landing page, back starts
        // SurveyActivity while the survey is due.
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shadowOf(first).getNextStartedActivity());
        assertTrue(first.isFinishing());

        WebViewActivity second = start(landingPage());
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent survey = shadowOf(second).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertTrue(second.isFinishing());

        // survey already answered: launch count -1
        prefs.setSurveyLauchLimit(0);
        // A launch limit of 0 with launch count -1 keeps the survey from showing on back.
        prefs.setAppLaunchCount(-1);
        WebViewActivity done = start(landingPage());
        done.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shadowOf(done).getNextStartedActivity());
    }

    @Test
    public void pageErrorAsksToOpenTheBrowserUntilDoNotShowAgain() {
        // With checkActivities on, starting an intent that no activity resolves throws. A browser
        // activity with an http VIEW filter is therefore registered, so the prompt's intent can
        // start.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        WebViewActivity a = start(landingPage());
        // The error comes from an unknown scheme, yet the browser is asked to open the landing
        // page, not the failing URL.
        client(a).onReceivedError(a.mWebView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported", "zz-unknown:page");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertNull(shadowOf(a).getNextStartedActivity());
        CheckBox doNotShowAgain = (CheckBox) prompt.findViewById(R.id.checkbox);
        doNotShowAgain.setChecked(true);
        // The box is checked before the positive button, so the opt-out is stored; the idle then
        // lets the browser start go through.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(a).getNextStartedActivity().getDataString());
        // The preference getter reads true once the box was checked.
        assertTrue(SLPreferenceManager.getInstance(app).getWebviewErrorBrowserRedirectDialogIsOn());

        ShadowAlertDialog.reset();
        WebViewActivity b = start(landingPage());
        client(b).onReceivedError(b.mWebView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported", "zz-unknown:page");
        // After the reset, a second error shows no dialog: the browser opens directly and the
        // activity finishes.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(PAGE, shadowOf(b).getNextStartedActivity().getDataString());
        assertTrue(b.isFinishing());
    }

    @Test
    public void landingPageAssetsGoThroughTheResponseCache() throws Exception {
        final String[] seen = new String[1];
        // Records the sl_webview request header that the asset request carries, and answers with a
        // small stylesheet.
        StandInServer.register("/landing-assets/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                seen[0] = ex.getRequestHeaders().getFirst("sl_webview");
                StandInServer.send(ex, 200, "text/css", "h1 { color: red }");
            }
        });
        WebViewActivity a = start(landingPage());
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        // Counts requests through the installed HttpResponseCache, so the test can tell which
        // interceptions used it.
        int before = cache.getRequestCount();

        WebResourceResponse css = client(a).shouldInterceptRequest(a.mWebView,
                "http://1d.barcodia.example/landing-assets/page.css");
        // An asset on the landing-asset host comes back with the handler's type and body and utf-8
        // encoding, and uses the cache exactly once.
        assertEquals("text/css", css.getMimeType());
        assertEquals("utf-8", css.getEncoding());
        assertEquals("h1 { color: red }", new String(css.getData().readAllBytes(), "UTF-8"));
        assertEquals("true", seen[0]);
        assertEquals(before + 1, cache.getRequestCount());

        // The same path on the page's own host is not intercepted: null lets the web view fetch it
        // itself, and the cache count does not grow.
        assertNull(client(a).shouldInterceptRequest(a.mWebView, "http://barcodes.example/landing-assets/page.css"));
        assertFalse(cache.getRequestCount() > before + 1);
    }
}
