/*
 * Shows one product's details and the stores that sell it, with a map of store locations. onCreate
 * reads the product from a JSON intent extra, fills in the title, description, image and one price
 * row per store, and records map marker options keyed by each row view. When the map is ready,
 * onMapReady turns those options into markers and builds lookups in both directions. Tapping a row
 * or a marker expands that row's details, collapses any other open row and focuses the map on the
 * matching marker. Tapping the description or its "more" label toggles it between its layout
 * height and full height.
 */
package com.MeltaRa.navDrawer;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.hub.HubActivity;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.product.AllInfoResult;
import com.MeltaRa.productWithStores.NearbyStoresPricesListAdapter;
import com.MeltaRa.productWithStores.StoreInfo;
import com.MeltaRa.productWithStores.StoresInfo;
import com.MeltaRa.utils.UriAdapter;
import com.MeltaRa.utils.ViewUtils;
import com.c.b.j;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.co.deanwild.flowtextview.FlowTextView;

public class NearbyStoresActivity3 extends NavigationDrawerBaseActivity implements OnMapReadyCallback {
    /**
     * Duration in milliseconds for the title fade animations.
     */
    public static final int LOADING_FADE_DURATION = 500;
    /**
     * Intent extra flag; when true, the product image is always set from a local drawable and no
     * remote loading is started.
     */
    public static final String IS_UNIT_TEST = "IS_UNIT_TEST";
    public static final String ALL_INFO_RESULT = "allInfoResult";
    private static Logger LOGGER = LoggerFactory.getLogger(NearbyStoresActivity3.class);
    /**
     * Not read anywhere in this class.
     */
    final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    private boolean mIsUnitTest = false;
    /**
     * True while the description is collapsed, so the first tap expands it.
     */
    private boolean mMore = true;
    private AllInfoResult mAllInfoResult;
    /**
     * Height saved by showFullDescription and restored by showPartialDescription.
     */
    private int mDescriptionViewHeight;
    private SLFlurryManager mFlurryManager;
    ViewGroup.LayoutParams mDescriptionViewOriginalLayoutParams;
    NearbyStoresPricesListAdapter mItemsAdapter;
    SupportMapFragment mMapFragment;
    private GoogleMap mGoogleMap;
    /**
     * Filled by prices() before the map exists, keyed by the row view that each marker belongs to.
     */
    private HashMap<View, MarkerOptions> mMarkerOptionsList = new HashMap<>();
    /**
     * Filled in onMapReady together with mViewList, so a row can find its marker and a marker can
     * find its row.
     */
    private HashMap<View, Marker> mMarkerList = new HashMap<>();
    private HashMap<Marker, View> mViewList = new HashMap<>();
    /**
     * The expanded details view and its bold labels, kept so that opening another row can collapse
     * this one.
     */
    private View mOpenDetails;
    private TextView mOpenStoreName;
    private TextView mOpenPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs before
        // super.onCreate and setContentView.
        enableFancyTransitions();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nearby_stores3);

        super.onCreateDrawer(savedInstanceState, this);

        mFlurryManager = new SLFlurryManager(this);

        attachMoreListeners();

        // The product must be parsed before updateUI, which reads it, and prices() must fill the
        // marker options before map() triggers onMapReady.
        getParamsFromIntent();

        updateUI();

        map();

    }


    private void map() {
        // The lookup is posted, so it runs on a later pass of the main looper after onCreate has
        // returned.
        Handler h = new Handler(getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                mMapFragment = ((SupportMapFragment) getSupportFragmentManager()
                        .a(R.id.map));
                // onMapReady on this activity receives the map later, so markers are added only
                // after every price row exists.
                mMapFragment.getMapAsync(NearbyStoresActivity3.this);
            }
        });


    }

    private void enableFancyTransitions() {
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        // Slide transitions exist only from Lollipop on; older devices keep the default
        // animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide enter = new Slide(Gravity.RIGHT);
            Slide exit = new Slide(Gravity.LEFT);
            getWindow().setEnterTransition(enter);
            getWindow().setExitTransition(exit);
        }
    }

    private void attachMoreListeners() {

        TextView moreText = (TextView) findViewById(R.id.more);
        attachMoreToTextView(moreText);
        attachMoreToDescriptionView();
    }

    private void attachMoreToTextView(TextView moreText) {
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                more();
            }
        });
    }

    private void attachMoreToDescriptionView() {
        LinearLayout descriptionView = (LinearLayout) findViewById(R.id.descriptionView);
        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                more();
            }
        });
    }


    private void getParamsFromIntent() {
        Intent i = getIntent();

        mIsUnitTest = i.getBooleanExtra(IS_UNIT_TEST, false);
        String json = i.getStringExtra(ALL_INFO_RESULT);
        // The registered adapter lets Uri fields inside the result be deserialized.
        Gson gson = new GsonBuilder().registerTypeAdapter(Uri.class, new UriAdapter()).create();
        mAllInfoResult = GsonInstrumentation.fromJson(gson, json, AllInfoResult.class);
    }

    public void updateUI() {
        title();

        descriptionAndImage();

        prices();
    }

    private void image() {
        int noImageId = getNoImageId();
        ImageView imageView = (ImageView) findViewById(R.id.productImage);
        String imageUrl = mAllInfoResult.getProduct().getImageUrl();
        // A missing URL or a unit-test run shows a random placeholder instead of starting a remote
        // load.
        if (imageUrl == null || mIsUnitTest) {
            imageView.setImageResource(noImageId);
        } else {
            j.a(imageView).d(R.drawable.icon_no_image_1d).c(noImageId).b(imageUrl);
        }
    }


    public void title() {
        TextView title = (TextView) findViewById(R.id.title);
        // fadeIn resets alpha to 0 and starts a new animation right afterwards, so the title ends
        // fully opaque after fading in over 500 ms.
        fadeOut(title, LOADING_FADE_DURATION);
        String productName = mAllInfoResult.getProduct().getName();
        if (productName != null) {
            title.setText(productName);
        } else {
            title.setText("");
        }
        fadeIn(title, LOADING_FADE_DURATION);
    }


    public void descriptionAndImage() {
        String description = mAllInfoResult.getProduct().getDescription();
        FlowTextView flowTextView = (FlowTextView) findViewById(R.id.productDescription);
        // With no description, the product name (or an empty string) is shown instead, still
        // passed through Html.fromHtml.
        if (description == null) {
            String productName = mAllInfoResult.getProduct().getName();
            flowTextView.setText(Html.fromHtml(productName != null ? productName : ""));
        } else {
            flowTextView.setText(Html.fromHtml(description));
        }
        Resources r = this.getResources();
        // Converts 13 scaled pixels to raw pixels, so a scaledDensity of 2.0 gives 26 px.
        float px = 13 * r.getDisplayMetrics().scaledDensity;
        flowTextView.setTextSize(px);

        image();
    }

    public void prices() {
        LinearLayout priceListView = (LinearLayout) findViewById(R.id.storesPriceListView);
        List<StoresInfo> storesInfo = mAllInfoResult.getProduct().getStoresInfo();

        TextView priceListEmptyTextView = (TextView) findViewById(R.id.priceListEmptyTextView);

        // A null list is treated as empty and takes the "no prices" branch.
        int length = storesInfo != null ? storesInfo.size() : 0;
        if (storesInfo != null && length > 0) {
            priceListEmptyTextView.setVisibility(View.GONE);

            priceListView.setVisibility(View.VISIBLE);

            mItemsAdapter = new NearbyStoresPricesListAdapter(this, storesInfo);
            int count = mItemsAdapter.getCount();
            // Each row is built directly from the adapter with no convertView and added to a plain
            // LinearLayout. With three stores, for example, three rows are wired for clicks, up to
            // three marker options are recorded and three views are added.
            for (int i = 0; i < count; i++) {
                View v = mItemsAdapter.getView(i, null, priceListView);
                openOrCloseOnClick(v);
                marker(mItemsAdapter, i, v);
                priceListView.addView(v);
            }
            priceListView.requestLayout();

        } else {
            priceListEmptyTextView.setVisibility(View.VISIBLE);

            priceListView.setVisibility(View.GONE);

            // The empty message is styled as a single centred line of large text.
            priceListEmptyTextView.setTextAppearance(this, R.style.SLTextAppearanceLarge);

            priceListEmptyTextView.setLines(1);
            priceListEmptyTextView.setGravity(Gravity.CENTER);
        }
    }


    private void marker(NearbyStoresPricesListAdapter adapter, int i, View v) {
        StoresInfo storesInfo = (StoresInfo) adapter.getItem(i);

        StoreInfo storeInfo = storesInfo.getStoreInfo();
        // Stores without a location get no marker. Opening such a row therefore hides every
        // marker, because none matches it.
        if (storeInfo.getLocation() == null)
            return;

        Double lat = storeInfo.getLocation().getLocation().getLatitude();

        Double log = storeInfo.getLocation().getLocation().getLongitude();

        String price = ViewUtils.formatPrice(storeInfo.getPrice());

        String address = storeInfo.getLocation().getAddress().getAddress1();
        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(lat, log)).
                title(storeInfo.getLocation().getName()).snippet(address + " - " + price);
        mMarkerOptionsList.put(v, markerOptions);
    }

    private void openOrCloseOnClick(final View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectStorePrice(view);
            }

            private void selectStorePrice(View view) {
                // This toggles the row first; the result decides how every marker is updated
                // below.
                boolean show = showOrHideStoreDetails();
                // Before the map is ready mMarkerList is empty, so the loop does nothing and
                // mGoogleMap is never touched.
                for (Map.Entry<View, Marker> entry : mMarkerList.entrySet()) {
                    View currentView = entry.getKey();
                    Marker marker = entry.getValue();
                    // Opening a row shows only its own marker, centred with its info window.
                    // Closing a row makes every marker visible again with its info window hidden.
                    if (show && currentView == view) {
                        marker.setVisible(true);
                        setMapCenter(mGoogleMap, marker.getPosition().latitude, marker.getPosition().longitude);
                        marker.showInfoWindow();
                    } else if (!show) {
                        marker.hideInfoWindow();
                        marker.setVisible(true);
                    } else {
                        marker.hideInfoWindow();
                        marker.setVisible(false);
                    }
                }
            }

            private boolean showOrHideStoreDetails() {
                boolean show = false;
                TextView storeName = (TextView) v.findViewById(R.id.vendorName);
                TextView price = (TextView) v.findViewById(R.id.productPrice);
                View storeDetail = v.findViewById(R.id.storeDetails);
                if (storeDetail.getVisibility() == View.GONE) {
                    storeDetail.setVisibility(View.VISIBLE);
                    storeName.setTypeface(null, Typeface.BOLD);
                    price.setTypeface(null, Typeface.BOLD);
                    show = true;
                    // Only one row stays expanded: the previously opened row, if it is a different
                    // one, is collapsed and unbolded before this one is recorded.
                    if (mOpenDetails != null && mOpenDetails != storeDetail) {
                        mOpenDetails.setVisibility(View.GONE);
                        mOpenStoreName.setTypeface(null, Typeface.NORMAL);
                        mOpenPrice.setTypeface(null, Typeface.NORMAL);
                    }
                    mOpenDetails = storeDetail;
                    mOpenStoreName = storeName;
                    mOpenPrice = price;
                } else {
                    storeDetail.setVisibility(View.GONE);
                    storeName.setTypeface(null, Typeface.NORMAL);
                    price.setTypeface(null, Typeface.NORMAL);
                }
                return show;
            }

        });
    }

    @Override
    protected void onStart() {

        super.onStart();


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mGoogleMap = googleMap;
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A marker tap is routed through the same row click path as a list tap. Returning
                // false keeps the map's default marker behaviour as well.
                mViewList.get(marker).performClick();
                return false;
            }
        });

        // The map is centred on whichever entry the HashMap yields first, which need not be the
        // first row in the list.
        boolean first = true;
        for(Map.Entry<View, MarkerOptions> entry : mMarkerOptionsList.entrySet()){
            View view = entry.getKey();
            MarkerOptions markerOptions = entry.getValue();
                Marker marker = mGoogleMap.addMarker(markerOptions);
                mMarkerList.put(view, marker);
                mViewList.put(marker, view);
                if (first) {
                    setMapCenter(mGoogleMap, markerOptions.getPosition().latitude, markerOptions.getPosition().longitude);
                    first = false;
                }
        }
    }

    /**
     * The camera jumps to the point and then animates to zoom level 10.
     */
    private void setMapCenter(GoogleMap googleMap, Double lat, Double log){
        CameraUpdate center =
                CameraUpdateFactory.newLatLng(new LatLng(lat, log));
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(10);

        googleMap.moveCamera(center);
        googleMap.animateCamera(zoom);
    }


    private void fadeIn(View view, int duration) {
        view.setAlpha(0.0f);
        view.setVisibility(View.VISIBLE);
        // View.animate needs API level 12; below that the final alpha is set at once.
        if (Build.VERSION.SDK_INT >= 12) {
            view.animate()
                    .setDuration(duration)
                    .alpha(1.0f);
        } else {
            view.setAlpha(1.0f);
        }
    }

    private void fadeOut(View view, int duration) {
        view.setAlpha(1.0f);
        view.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 12) {
            view.animate()
                    .setDuration(duration)
                    .alpha(0.0f);
        } else {
            view.setAlpha(0.0f);
        }
    }

    private void more() {
        ImageView chevronView = (ImageView) findViewById(R.id.more_chevron);
        TextView moreView = (TextView) findViewById(R.id.more);

        // Each call flips mMore, so showFullDescription always runs before showPartialDescription.
        // This ensures the saved height and layout params exist before they are restored.
        if (mMore) {
            showFullDescription();
            moreView.setText("...less");
            chevronView.setImageResource(R.drawable.arrowup3x9);
            mMore = false;
        } else {
            showPartialDescription();
            moreView.setText("...more");
            chevronView.setImageResource(R.drawable.arrowdown3x9);
            mMore = true;
        }

    }



    private void showFullDescription() {
        LinearLayout descriptionLayout = (LinearLayout) findViewById(R.id.descriptionView);
        // The same LayoutParams instance is changed and kept, so showPartialDescription can put
        // the saved height back into it.
        mDescriptionViewOriginalLayoutParams = descriptionLayout.getLayoutParams();
        mDescriptionViewHeight = mDescriptionViewOriginalLayoutParams.height;
        mDescriptionViewOriginalLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        descriptionLayout.setLayoutParams(mDescriptionViewOriginalLayoutParams);

    }

    private void showPartialDescription() {
        LinearLayout descriptionLayout = (LinearLayout) findViewById(R.id.descriptionView);
        mDescriptionViewOriginalLayoutParams.height = mDescriptionViewHeight;
        descriptionLayout.setLayoutParams(mDescriptionViewOriginalLayoutParams);
    }

    /**
     * @return a random drawable id from the image_not_found array
     */

    public int getNoImageId() {
        // The array must not be empty, because Random.nextInt rejects a bound of 0. The returned
        // id is -1 if the chosen entry is not a resource.
        TypedArray typedArray = this.getResources().obtainTypedArray(R.array.image_not_found);
        int location = new Random().nextInt(typedArray.length());
        int id = typedArray.getResourceId(location, -1);
        // The TypedArray is recycled before returning, since only the resolved id is needed.
        typedArray.recycle();
        return id;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.product_details_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsume = false;
        // The scanner item is handled here and reported as consumed; every other item is left to
        // the base activity.
        switch (item.getItemId()) {
            case R.id.show_scanner:
                showScanner();
                isConsume = true;
                break;

            default:
                isConsume = super.onOptionsItemSelected(item);
                break;
        }
        return isConsume;
    }

    private void showScanner() {
        launchActivity(HubActivity.HubItem.SCANNER_FEATURE.launchActivity);
        // Replaces the default transition into the scanner with a fade.
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    public AllInfoResult getAllInfoResult() {
        return mAllInfoResult;
    }

    public NearbyStoresPricesListAdapter getItemsAdapter() {
        return mItemsAdapter;
    }

    public SupportMapFragment getMapFragment() {
        return mMapFragment;
    }

    public GoogleMap getGoogleMap() {
        return mGoogleMap;
    }

    /**
     * Returns the live maps, not copies, so changes made by a caller affect how row and marker
     * clicks behave.
     */
    public HashMap<View, MarkerOptions> getMarkerOptionsList() {
        return mMarkerOptionsList;
    }

    public HashMap<View, Marker> getMarkerList() {
        return mMarkerList;
    }

    public HashMap<Marker, View> getViewList() {
        return mViewList;
    }

    public View getOpenDetails() {
        return mOpenDetails;
    }

    public TextView getOpenStoreName() {
        return mOpenStoreName;
    }

    public TextView getOpenPrice() {
        return mOpenPrice;
    }
}
