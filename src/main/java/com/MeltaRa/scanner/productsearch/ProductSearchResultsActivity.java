/*
 * Shows product search results in a list and resolves the result the user taps. Results arrive
 * either as the "productList" extra that ProductSearchManager.requestProductSearch puts there, or
 * from a data URI whose last path segment is a query that onCreate runs through do_search. A
 * tapped row either sends its barcode to the resolver through NetworkClient or opens a product or
 * web page. The resolver's reply comes back to handleNetworkSuccess, which parses it and hands it
 * to SLActionExecutor. The network client is paused and resumed along with the activity.
 */
package com.MeltaRa.scanner.productsearch;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.MeltaRa.BarcodeScanner.DecodeResponseParser;
import com.MeltaRa.BarcodeScanner.DecodeResult;
import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.R;
import com.MeltaRa.actions.ActionListener;
import com.MeltaRa.actions.SLActionExecutor;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.lists.ListDBRecordItem;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.navDrawer.ProductActivity;
import com.MeltaRa.navDrawer.WebViewActivity;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.utils.ViewUtils;
import com.MeltaRa.view.SLTextView;

import java.io.InputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductSearchResultsActivity extends NavigationDrawerBaseActivity implements ActionListener, NetworkClient.NetworkResponseHandler
{
    private SLLocationManager locationManager;
    private SLFlurryManager flurryManager;
    private NetworkClient networkClient;
    private ProductSearchManager productSearchManager;

    private static Logger LOGGER = LoggerFactory.getLogger(ProductSearchResultsActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before setContentView adds content, so this step
        // comes first.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // Slide transitions need API 21; older versions keep the default animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // set an enter transition
            Slide enter = new Slide(Gravity.RIGHT);
            Slide exit = new Slide(Gravity.LEFT);

            getWindow().setEnterTransition(enter);

            // set an exit transition
            getWindow().setExitTransition(exit);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_results);

        super.onCreateDrawer(savedInstanceState, this);

        networkClient = new NetworkClient(this, this);
        flurryManager = new SLFlurryManager(this);
        // The base activity's mFlurryManager field gets the same instance this class uses.
        mFlurryManager = flurryManager;
        productSearchManager = new ProductSearchManager(this);

        Bundle extras = getIntent().getExtras();

        // The extras are present when ProductSearchManager opened this screen after a successful
        // search.
        if (extras != null)
        {
            ArrayList<ListDBRecordItem> items = extras.getParcelableArrayList("productList");
            if (items != null)
            {
                setUpListView(items);
            }
        }

        String dataUri = getIntent().getDataString();

        if (dataUri != null)
        {
            // Takes the text after the last slash and URL-decodes it, so a data string ending in
            // "/red%20shoes" gives the query "red shoes"; a string with no slash is used whole,
            // because lastIndexOf then returns -1.
            String searchString = Uri.decode(dataUri.substring(dataUri.lastIndexOf("/") + 1));
            if (searchString != null && !"".equals(searchString))
            {
                // lets call search
                try
                {
                    // The search runs here in onCreate with index 100; a null result means the URL
                    // could not be built, and do_search has already shown its own toast.
                    ArrayList<ListDBRecordItem> items = productSearchManager.do_search(this, searchString, 100);
                    if (items != null)
                    {
                        setUpListView(items);
                    }
                    else
                    {
                        LOGGER.info("Got results null");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showErrorToast();
                }
            }
        }
    }

    public void setUpListView(final ArrayList<ListDBRecordItem> items)
    {
        ListView listView = (ListView) findViewById(R.id.productSearchResultsListView);
        SLTextView emptyTextView = (SLTextView) findViewById(R.id.productSearchResultsEmptyTextView);
        
        // An empty list hides the ListView and shows only the centred one-line empty-state text.
        if (items.size() <= 0)
        {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            emptyTextView.setTextAppearance(this, R.style.SLTextAppearanceLarge);
            emptyTextView.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
            emptyTextView.setLines(1);
            emptyTextView.setGravity(Gravity.CENTER);

        }
        else
        {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            listView.setAdapter(new ProductSearchResultsListAdapter(this, items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long arg3)
                {
                    try
                    {
                        flurryManager.logEvent("event_user_clicked_on_product_search_result_item");
                        flurryManager.logBarcodeScanEvent("textentry", "1d");

                        ListDBRecordItem item = (ListDBRecordItem) parent.getAdapter().getItem(position);
                        // if we have a barcode then just make the request to the barcode resolver
                        if (item.barcode != null && item.barcode.trim().length() > 0)
                        {
                            String formattedBarcode = item.barcode;
                            // A fixed symbology and the "textentry" source, the same source name
                            // logged with the scan event above.
                            String symbology = "[E0";
                            SLLocationManager locationManager = SLLocationManager.getInstance(ProductSearchResultsActivity.this);

                            String url = SDKManager.getInstance(ProductSearchResultsActivity.this).getBarcodeResolverUrl(formattedBarcode, symbology, locationManager, "textentry");

                            // The history row is written before the request is sent, and it stores
                            // the resolver URL alongside the barcode.
                            productSearchManager.createLocalHistoryEntry(item.barcode, url);

                            // The reply arrives at handleNetworkSuccess or handleNetworkFailure.
                            networkClient.sendRequest(url, false);
                        }
                        else if (item.productKey != null)
                        {
                            Intent intent = new Intent();
                            intent.setClass(ProductSearchResultsActivity.this, ProductActivity.class);
                            intent.putExtra(WebViewActivity.KEY_BARCODE_VALUE, item.productKey);
                            intent.putExtra(WebViewActivity.KEY_PAGE_SHAREURL, item.linear_url);
                            ViewUtils.startActivityWithTransition(ProductSearchResultsActivity.this, intent);
                        }
                        else if (item.linear_url != null && item.linear_url.trim().length() > 0)
                        {
                            Intent intent = new Intent();
                            intent.setClass(ProductSearchResultsActivity.this, WebViewActivity.class);
                            intent.setData(Uri.parse(item.linear_url));
                            intent.putExtra(WebViewActivity.KEY_PAGE_NAME, "1d_landing");
                            intent.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE, WebViewActivity.WEBVIEW_DISPLAY_STATE_1D);
                            startActivity(intent);
                        }
                        // if we get some invalid results then this can't be handled so lets log an error
                        else
                        {
                            LOGGER.error("unable to find barcode or productUrl for a product search item that was clicked! " +
                                    item.title);
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("error resolving product search result as a scan", e);
                        showErrorToast();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The network client is resumed and paused in step with the activity.
        networkClient.resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        networkClient.pause();
    }


    @Override
    public void handleNetworkFailure(String e, int statusCode)
    {
        LOGGER.error("network error " + e);
        showErrorToast();
    }

    @Override
    public void handleNetworkSuccess(InputStream responseStream)
    {
        LOGGER.debug("network success");
        DecodeResponseParser decodeResponseParser = DecodeResponseParser.getInstance(false);
        DecodeResult result = decodeResponseParser.parseDecodeResult(responseStream);
        SLActionExecutor actionExecutor = SLActionExecutor.getInstance(this, this);
        // This activity is both the context and the listener that receives actionFinished.
        actionExecutor.doActions(result);
    }

    private void showErrorToast()
    {
        // cancelSearchRequest dismisses any search dialog first, and runOnUiThread lets this
        // method be called from threads other than the UI thread.
        productSearchManager.cancelSearchRequest();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast t = Toast.makeText(ProductSearchResultsActivity.this, "Network error while getting product results!", Toast.LENGTH_SHORT);
                t.show();
            }
        });
    }

    @Override
    public void actionFinished()
    {
        // The callback only logs; no state changes when the actions finish.
        LOGGER.debug("action finished");
    }
}
