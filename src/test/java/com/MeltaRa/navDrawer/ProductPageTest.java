package com.MeltaRa.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MeltaRa.R;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.Callable;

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

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    private static Intent next(final android.app.Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void productLinkShowsTheProductWithItsStoresOnTheMap() throws Exception {
        Intent link = new Intent(app, ProductActivity.class);
        link.setData(Uri.parse("http://barcodes.example/products/fizzy-cola-12oz"));
        link.putExtra(WebViewActivity.KEY_BARCODE_VALUE, "012345678905");
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, link).setup().get();
        Intent stores = next(product);
        assertEquals("com.MeltaRa.navDrawer.NearbyStoresActivity3", stores.getComponent().getClassName());
        assertTrue(product.isFinishing());

    }

    @Test
    public void unknownProductOpensItsLinkInTheWebView() throws Exception {
        Intent link = new Intent(app, ProductActivity.class);
        link.setData(Uri.parse("http://barcodes.example/products/unknown"));
        link.putExtra(WebViewActivity.KEY_BARCODE_VALUE, "99999999");
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, link).setup().get();
        Intent web = next(product);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://barcodes.example/products/unknown", web.getDataString());
    }
}
