/*
 * Follows a product link through ProductActivity. A known product forwards to
 * NearbyStoresActivity3, which shows the product, its stores as rows and map markers, and toggles
 * store details and the description. An unknown product forwards to WebViewActivity instead.
 * waitFor comes from WebViewActivityTest, and next waits for an activity start, because the
 * forward happens after setup returns.
 */
package com.MeltaRa.navDrawer;

import static com.MeltaRa.navDrawer.WebViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.scanner.ScannerActivity;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {

    private Application app;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static Intent next(final android.app.Activity a) throws Exception {
        // Waits until an activity start is queued, then removes and returns it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void productLinkShowsTheProductWithItsStoresOnTheMap() throws Exception {
        Intent link = new Intent(app, ProductActivity.class);
        link.setData(Uri.parse("http://barcodes.example/products/fizzy-cola-12oz"));
        link.putExtra(WebViewActivity.KEY_BARCODE_VALUE, "012345678905");
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, link).setup().get();
        // ProductActivity only forwards: it starts the stores screen, whose intent then builds
        // that screen, and finishes itself.
        Intent stores = next(product);
        assertEquals(NearbyStoresActivity3.class.getName(), stores.getComponent().getClassName());
        assertTrue(product.isFinishing());

        final NearbyStoresActivity3 a = Robolectric.buildActivity(NearbyStoresActivity3.class, stores).setup().get();
        assertEquals("Fizzy Cola & Lime 12 oz Can", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.productDescription)).getText().toString()
                .startsWith("Fizzy Cola & Lime is a sparkling soft drink"));
        // The image arrives later than the texts, so the test waits until it is a BitmapDrawable.
        waitFor(() -> ((ImageView) a.findViewById(R.id.productImage)).getDrawable() instanceof BitmapDrawable);

        // one row per store, cheapest first, with price and address
        LinearLayout rows = (LinearLayout) a.findViewById(R.id.storesPriceListView);
        // Three stores for this product; the first row is the cheapest, with its formatted price,
        // city line and phone.
        assertEquals(3, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("MegaMart", ((TextView) first.findViewById(R.id.vendorName)).getText().toString());
        assertEquals("$0.99", ((TextView) first.findViewById(R.id.productPrice)).getText().toString());
        assertEquals("Springfield, IL  62707", ((TextView) first.findViewById(R.id.cityStateZip)).getText().toString());
        assertEquals("1 (217) 555-0199", ((TextView) first.findViewById(R.id.phoneNumber)).getText().toString());
        // Store details start hidden; a row tap toggles them.
        assertEquals(View.GONE, first.findViewById(R.id.storeDetails).getVisibility());

        // the map gets one marker per store
        waitFor(() -> a.getGoogleMap() != null);
        // getMarkerList maps each row view to its marker, so it has one entry per row.
        assertEquals(3, a.getMarkerList().size());

        // a row tap opens its details and leaves only its marker, with its info window
        View second = rows.getChildAt(1);
        second.performClick();
        assertEquals(View.VISIBLE, second.findViewById(R.id.storeDetails).getVisibility());
        // Opening a row shows its marker with its info window and hides the others, checked here
        // on the first row's marker.
        Marker secondMarker = a.getMarkerList().get(second);
        assertTrue(secondMarker.isVisible() && secondMarker.isInfoWindowShown());
        assertFalse(a.getMarkerList().get(first).isVisible());

        // closing it shows every marker again; a tap on its marker (now at the map's centre) opens the row
        second.performClick();
        assertEquals(View.GONE, second.findViewById(R.id.storeDetails).getVisibility());
        assertTrue(a.getMarkerList().get(first).isVisible());
        View map = a.getMapFragment().getView();
        // The touch is a single ACTION_UP at the centre of the map view, with no preceding down
        // event.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        assertEquals(View.VISIBLE, second.findViewById(R.id.storeDetails).getVisibility());

        // description: more / less
        View description = a.findViewById(R.id.descriptionView);
        // The collapsed height is saved so the test can check that the second tap restores exactly
        // it.
        int partial = description.getLayoutParams().height;
        a.findViewById(R.id.more).performClick();
        assertEquals("...less", ((TextView) a.findViewById(R.id.more)).getText().toString());
        // Expanding sets the height to WRAP_CONTENT and relabels the link as less; a second tap
        // restores both.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, description.getLayoutParams().height);
        a.findViewById(R.id.more).performClick();
        assertEquals("...more", ((TextView) a.findViewById(R.id.more)).getText().toString());
        assertEquals(partial, description.getLayoutParams().height);

        // menu: back to the scanner
        shadowOf(a).clickMenuItem(R.id.show_scanner);
        assertEquals(ScannerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownProductOpensItsLinkInTheWebView() throws Exception {
        Intent link = new Intent(app, ProductActivity.class);
        link.setData(Uri.parse("http://barcodes.example/products/unknown"));
        link.putExtra(WebViewActivity.KEY_BARCODE_VALUE, "99999999");
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, link).setup().get();
        // With no product data, the link itself is handed on unchanged to WebViewActivity.
        Intent web = next(product);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://barcodes.example/products/unknown", web.getDataString());
    }
}
