/*
 * Runs product text searches against a URL built by SDKManager and turns the JSON reply into
 * ListDBRecordItem rows. requestProductSearch shows a progress dialog, passes the URL to the j
 * chain with a completion callback, and on success opens ProductSearchResultsActivity with the
 * parsed list. do_search builds the same URL but returns the parsed list to its caller instead.
 * The json and progressDialog fields hold the latest request and dialog, and cancelSearchRequest
 * acts on both, so each new search overwrites what the previous one left there.
 */
package com.MeltaRa.scanner.productsearch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.lists.ListDBRecordItem;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.utils.ViewUtils;
import com.c.a.b.e;
import com.c.a.b.f;
import com.c.b.j;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Singleton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ProductSearchManager
{
    private ProgressDialog progressDialog;
    /**
     * The latest search chain, set by both search methods and read by cancelSearchRequest; null
     * until the first search.
     */
    private e<JsonObject> json;
    private SLFlurryManager flurryManager;
    private List<Integer> validBarcodeLengths;
    private ScanListDBManager dbManager;
    private static Logger LOGGER = LoggerFactory.getLogger(ProductSearchManager.class);

    public ProductSearchManager(Context context)
    {
        this.flurryManager = new SLFlurryManager(context);
        this.dbManager = new ScanListDBManager(context);
        // Allowed barcode lengths, compared against the trimmed barcode.
        this.validBarcodeLengths = new ArrayList<Integer>()
        {{
            add(8);
            add(12);
            add(13);
        }};
    }

    /**
     * Runs on dialog cancel or dismiss, at the start of the completion callback and on the URL
     * error paths; both steps check for null, so it is harmless before any search has started, and
     * dismiss failures are only logged.
     */
    public void cancelSearchRequest()
    {
        if (json != null)
            json.b();

        try
        {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        catch (Exception e)
        {
            LOGGER.error("error hiding product search progress dialog", e);
        }
    }

    public void createLocalHistoryEntry(String barcode, String oldUrl)
    {
        // Skips the insert when historyItemExistsInDb reports the barcode, so repeated taps on the
        // same result store only one history row.
        if (!this.dbManager.historyItemExistsInDb(barcode))
            this.dbManager.insertScanRecord(ScanListDBManager.TYPE_HISTORY, barcode, oldUrl);
    }

    /**
     * Returns the parsed products to the caller instead of opening a new screen; it returns null
     * only when the URL cannot be encoded, after showing the error toast, and the declared
     * exceptions pass straight to the caller.
     */
    public ArrayList do_search(Context context, String searchQuery, int searchIndex) throws ExecutionException, InterruptedException, ExecutionException
    {
        // A query over 512 characters is cut to its first 512.
        if (searchQuery.length() > 512)
            searchQuery = searchQuery.substring(0, 512);

        String url;
        try
        {
            url = SDKManager.getInstance(new ContextWrapper(context)).getProductSearchUrl(searchQuery, searchIndex);
        }
        catch (UnsupportedEncodingException e)
        {
            LOGGER.error("error making product search request!", e);
            showErrorToast(context);
            cancelSearchRequest();
            return null;
        }

        LOGGER.info("calling product search -> " + url);

        // Stored in the shared field so cancelSearchRequest can reach this request as well.
        json = j.a(context).b(url).a();
        ArrayList listRecordItems = parseItemsFromJson(json.get());
        LOGGER.info("got the results -> " + listRecordItems.toString());

        return listRecordItems;

    }

    public synchronized void requestProductSearch(final Context context, final String searchQuery, final int searchIndex)
    {
        // A query that is empty or only whitespace does nothing: no dialog and no request.
        if (searchQuery.trim().length() > 0)
        {
            // The dialog is shown before the URL is built, so the encoding error path below must
            // call cancelSearchRequest to dismiss it.
            showProgressDialog(context);

            String searchText = searchQuery;
            String url;
            if (searchText.length() > 512)
                searchText = searchText.substring(0, 512);

            try
            {
                url = SDKManager.getInstance(new ContextWrapper(context)).getProductSearchUrl(searchText, searchIndex);
            }
            catch (UnsupportedEncodingException e)
            {
                LOGGER.error("error making product search request!", e);
                showErrorToast(context);
                cancelSearchRequest();
                return;
            }

            LOGGER.info("calling product search -> " + url);

            json = j.a(context).b(url).a().a(new f<JsonObject>()
            {
                public void onCompleted(Exception e, JsonObject result)
                {
                    // Dismisses the progress dialog first, on both the error path and the success
                    // path.
                    cancelSearchRequest();

                    if (e != null)
                    {
                        LOGGER.error("error returned from product search request!", e);
                        showErrorToast(context);
                        return;
                    }


                    ArrayList listRecordItems = parseItemsFromJson(result);
                    flurryManager.logEvent("event_user_got_product_scan_results_successfully",
                            "param_user_got_product_scan_results_num_of_results", String.valueOf(listRecordItems.size()));
                    // The list travels as the "productList" parcelable extra that
                    // ProductSearchResultsActivity reads in onCreate; context must be an Activity
                    // for the cast when the activity is started.
                    Intent intent = new Intent();
                    intent.setClass(context, ProductSearchResultsActivity.class);
                    intent.putParcelableArrayListExtra("productList", listRecordItems);
                    ViewUtils.startActivityWithTransition((Activity) context, intent);


                }
            });
        }
    }

    private void showProgressDialog(final Context context)
    {
        try
        {
            progressDialog = new ProgressDialog(context);
            // Touches outside do not cancel the dialog; a cancel such as the back key, or any
            // dismiss, runs cancelSearchRequest.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    cancelSearchRequest();
                }
            });
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    cancelSearchRequest();
                }
            });
            progressDialog.show();
        }
        catch (Exception e)
        {
            LOGGER.error("error showing product search progress dialog", e);
        }
    }

    private void showErrorToast(Context context)
    {
        try
        {
            // Casts to Activity so the toast can be posted through runOnUiThread from any thread;
            // a context that is not an Activity fails the cast, and that failure is only logged.
            final Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast t = Toast.makeText(activity, activity.getString(R.string.search_for_product_search_error), Toast.LENGTH_SHORT);
                    t.show();
                }
            });
        }
        catch (Exception e)
        {
            LOGGER.error("error displaying error toast from the product search manager");
        }
    }

    public ArrayList<ListDBRecordItem> parseItemsFromJson(JsonObject result)
    {
        ArrayList<ListDBRecordItem> listRecordItems = new ArrayList<ListDBRecordItem>();

        // The reply must hold a "products" array whose elements are all JSON objects.
        JsonArray rr = result.getAsJsonArray("products");

        for (int i = 0; i < rr.size(); ++i)
        {
            JsonObject product = rr.get(i).getAsJsonObject();

            ListDBRecordItem item = new ListDBRecordItem();

            item.productKey = getAsJsonString(product.get("productKey"));
            item.barcode = getAsJsonString(product.get("barcode"));

            // An item whose barcode has a disallowed length is dropped entirely, not kept without
            // its barcode.
            if (!isBarcodeValidLength(item.barcode))
                continue;

            item.title = getAsJsonString(product.get("title"));

            try
            {
                // Decodes HTML entities such as "&amp;". If decoding fails, the raw title is kept.
                if (item.title != null)
                    item.title = Html.fromHtml(item.title).toString();
            }
            catch (Exception e)
            {
                LOGGER.info("error html decoding an item title in the product search: " + e.getMessage(), e);
            }

            item.img_url = getAsJsonString(product.get("imageUrl"));
            item.linear_url = getAsJsonString(product.get("productUrl"));

            listRecordItems.add(item);
        }

        return listRecordItems;
    }

    public boolean isBarcodeValidLength(String barcode)
    {
        // True for a null barcode or one whose trimmed length is 8, 12 or 13: " 01234567 " trims
        // to 8 and passes, while a 10-digit code fails.
        return !(barcode != null && !validBarcodeLengths.contains(barcode.trim().length()));
    }

    public List<Integer> getListOfValidBarcodeLengths()
    {
        // Returns the stored list itself, so a caller that changes it also changes what
        // isBarcodeValidLength accepts.
        return this.validBarcodeLengths;
    }

    /**
     * Yields null when the key is missing, because JsonObject.get then returns null and the call
     * throws, and also for any value getAsString cannot read as a string, such as JSON null or an
     * object.
     */
    private String getAsJsonString(JsonElement jsonElement)
    {
        String returnVal = null;
        try
        {
            returnVal = jsonElement.getAsString();
        }
        catch (Exception e)
        {
            LOGGER.trace("unable to parse string in json request because of -> " + e.getMessage());
        }
        return returnVal;
    }
}
