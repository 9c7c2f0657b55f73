/*
 * Robolectric tests for product search. A keyword typed in the scanner's search bar starts
 * ProductSearchResultsActivity, and the test then builds that activity from the started intent to
 * check its rows and where each row leads. Further cases cover no match, a failed request, and a
 * link whose path ends in the query. StandInServer is started before each test, and waiting uses
 * the waitFor from WebViewActivityTest.
 */
package com.MeltaRa.scanner.productsearch;

import static com.MeltaRa.navDrawer.WebViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.lists.ListDBRecordItem;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.navDrawer.ProductActivity;
import com.MeltaRa.navDrawer.WebViewActivity;
import com.MeltaRa.scanner.ScanTestSupport;
import com.MeltaRa.scanner.ScannerActivity;
import com.MeltaRa.view.ClearableEditText;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductSearchTest {

    private Application app;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Types the keyword into the scanner's search bar and presses the keyboard's search key. */
    private static void typeSearch(ScannerActivity scanner, String keyword) {
        ClearableEditText bar = scanner.getScannerView().getProductSearchText();
        bar.setText(keyword);
        // Fires the editor action with IME_ACTION_SEARCH, as pressing the keyboard's search key
        // does.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private Intent search(String keyword) throws Exception {
        final ScannerActivity scanner = ScanTestSupport.startScanner().get();
        // Activities started while the scanner came up are cleared, so the next one started is the
        // search result.
        shadowOf(scanner).clearNextStartedActivities();
        typeSearch(scanner, keyword);
        waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        Intent results = shadowOf(scanner).getNextStartedActivity();
        // The results screen must be the activity started; callers build it from this intent.
        assertEquals(ProductSearchResultsActivity.class.getName(), results.getComponent().getClassName());
        return results;
    }

    @Test
    public void searchListsMatchingProductsAndEachRowOpensItsScreen() throws Exception {
        Intent results = search("cola");
        // The matches reach the results screen as a parcelable list stored under productList.
        ArrayList<ListDBRecordItem> items = results.getParcelableArrayListExtra("productList");
        // the 10-digit store code is dropped
        assertEquals(3, items.size());

        ProductSearchResultsActivity a = Robolectric.buildActivity(ProductSearchResultsActivity.class, results)
                .setup().get();
        ListView list = (ListView) a.findViewById(R.id.productSearchResultsListView);
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is inflated with no view to reuse, as the list itself would do.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Fizzy Cola & Lime 12 oz Can", ((TextView) row.findViewById(R.id.productTitle)).getText().toString());

        // a product key opens the product page, a product URL the web view
        list.performItemClick(null, 1, 1);
        Intent product = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("cola-six-pack", product.getStringExtra(WebViewActivity.KEY_BARCODE_VALUE));
        list.performItemClick(null, 2, 2);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://barcodes.example/pages/cola-recipes", page.getDataString());

        // a barcode is resolved like a scan: kept in history, its product page opened
        list.performItemClick(null, 0, 0);
        // Resolving a barcode row does not finish at once, so the test waits for the started
        // activity.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent resolved = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), resolved.getComponent().getClassName());
        assertEquals("012345678905", resolved.getStringExtra(WebViewActivity.KEY_BARCODE_VALUE));
        assertTrue(new ScanListDBManager(app).historyItemExistsInDb("012345678905"));
    }

    @Test
    public void noMatchShowsTheEmptyText() throws Exception {
        ProductSearchResultsActivity a = Robolectric.buildActivity(ProductSearchResultsActivity.class,
                search("unicorn")).setup().get();
        // With no match, the empty text shows and the list is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.productSearchResultsEmptyTextView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.productSearchResultsListView).getVisibility());
    }

    @Test
    public void networkFailureShowsTheSearchError() throws Exception {
        final ScannerActivity scanner = ScanTestSupport.startScanner().get();
        shadowOf(scanner).clearNextStartedActivities();
        final String error = app.getString(R.string.search_for_product_search_error);
        // The previous proxy port is saved here and restored in finally, so later tests are not
        // affected.
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 takes a free port, which is closed right after its number is read, so
        // requests that use the proxy settings find nothing listening there.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            typeSearch(scanner, "cola");
            // The failure surfaces as the search error toast.
            waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // No results screen may be started after the failure.
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void resultsScreenOpensFromALinkEndingInTheQuery() {
        // The query is the last path segment, with its space encoded as %20.
        openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("meltara://productsearch/dark%20chocolate")));
    }

    @Test
    public void aLinkWithTheBrowsersOwnExtraStillSearches() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meltara://productsearch/dark%20chocolate"));
        // The browser's application id extra must not stop the search.
        openLink(link.putExtra("com.android.browser.application_id", "com.android.chrome"));
    }

    private void openLink(Intent link) {
        // An explicit class makes the intent resolve to the results screen when Robolectric builds
        // it.
        link.setClass(app, ProductSearchResultsActivity.class);
        ProductSearchResultsActivity a = Robolectric.buildActivity(ProductSearchResultsActivity.class, link)
                .setup().get();
        ListView list = (ListView) a.findViewById(R.id.productSearchResultsListView);
        // Exactly one row matches dark chocolate: the EAN-13 4006381333931.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("4006381333931", ((ListDBRecordItem) list.getAdapter().getItem(0)).barcode);
    }
}
