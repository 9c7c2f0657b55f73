/*
 * Shows a web page or supplied HTML inside a WebView, chosen from the launching Intent, and offers
 * menu actions to open the page externally, share it or like it. onCreate reads the Intent and
 * records the page to fall back to in mOriginalUrl, and MyWebViewClient then routes each
 * navigation, error or unsupported scheme either into the WebView or out to another activity.
 * Failures reach launchBrowserOnFailure, which may ask the user first and then finishes via
 * launch_browser. Background work from the like manager and the URL shortener comes back as
 * messages to mHander, which logs, shows a toast or starts the share chooser.
 */
package com.MeltaRa.navDrawer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.SLActionCallback;
import com.MeltaRa.app.AppManager;
import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.navDrawer.base.NavigationDrawerBaseActivity;
import com.MeltaRa.network.ResponseCacheHandler;
import com.MeltaRa.network.SLWebviewClient;
import com.MeltaRa.network.WebViewAPIManager;
import com.MeltaRa.network.util.SLLikeManager;
import com.MeltaRa.network.util.SLUrlShortenerServiceGooGl;
import com.MeltaRa.network.util.SLUrlShortnerListener;
import com.MeltaRa.network.util.SLUrlShortnerService;
import com.MeltaRa.sharing.ShareData;
import com.MeltaRa.sharing.ShareDialog;
import com.MeltaRa.sharing.ShareManager;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.view.dialog.SLAlertDialog;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Presents 1D and 2D landing pages and other content in a WebView, with
 * options to open the page in a browser, share it or like it.
 */
public class WebViewActivity extends NavigationDrawerBaseActivity implements View.OnClickListener, DownloadListener,
		FacebookActivity {
	/**
	 * Shared logger for this activity and its inner classes.
	 */
	private static org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(WebViewActivity.class);
	/**
	 * Request/result pair checked in onActivityResult; only this exact combination finishes the
	 * activity.
	 */
	public static int WEB_VIEW_REQUEST = 1;
	public static int WEB_VIEW_RESULT = 2;
	public static final String SDK_MODE = "isSDK";
	private Context mContext;
	private Intent shareIntent = new Intent(Intent.ACTION_SEND);
	private String shareType = "text/plain";
	private SharedPreferences mPreferences;
	/**
	 * URL opened by the external-browser fallback; set from the launch data, or from the first
	 * http(s) link followed if no launch URL existed.
	 */
	private String mOriginalUrl;
	private String mPageName;
	private String mPageTitle;
	private MenuItem mOpenInBrowserMenuItem;
	private MenuItem mLikeBtn;
	public WebView mWebView;
	private boolean mIsFavorite;

	private LanguageManager mLanguageManager;
	private SLFlurryManager mFlurryManager;
	private String mBarcodeValue;
	private WebViewAPIManager mWebViewAPIManager;
	private ScanListDBManager mHistoryDbManager;
	private ShareData mCurrentShareData;
	private SLLikeManager mLikeManager; 
	private MyShortUrlManager mShortUrlManager;
	private SLPreferenceManager mPreferenceManager;
	private ProgressBar progressBar;
	private ResponseCacheHandler mResponseCacheHandler;
	/**
	 * Becomes true once a finished page goes STABLE_LOAD_TIME_LIMIT ms without another page
	 * starting; nothing shown here resets it.
	 */
	private boolean didLoadStably = false;
	private static final int MSG_STALBLE_LOAD=1;
	public static final int MSG_URLSHORTEN_DONE = 2;
	public static final int MSG_LIKE_DONE = 3;
	private static final long STABLE_LOAD_TIME_LIMIT = 1000;
	private static final int OPEN_BROWSER_ERROR = 11, OPEN_BROWSER_USER_INITIATED=12;

	private boolean mIsSDK;
	private static final int MENU_OPEN_IN_BROWSER = 2;
	private static final int MENU_SHARE = 3;
	private static final int MENU_LIKE = 4;
	public static final int DIALOG_SHARE_MENU = 300;
	public static final int CURRENT_ACTION_SHARE = 0;
	public static final int CURRENT_ACTION_LIKE = 1;
	/**
	 * CURRENT_ACTION_SHARE or CURRENT_ACTION_LIKE, saved by shortenUrl and read when
	 * MSG_URLSHORTEN_DONE arrives.
	 */
	private int mCurrentShortnerAction;

	public static String KEY_PAGE_SHAREURL = "share_url";
	public static String KEY_PAGE_CONTENT = "pagecontent";
	public static String KEY_PAGE_DISPLAYSTATE = "page_displaystate";
	public static String KEY_PAGE_NAME = "pagename";
	public static String KEY_BARCODE_VALUE = "barcode_value";
	public static String KEY_PAGE_TITLE = "pagetitle";
	public static int WEBVIEW_DISPLAY_STATE_INTERNAL = 0;
	public static int WEBVIEW_DISPLAY_STATE_1D = 1;
	public static int WEBVIEW_DISPLAY_STATE_2D = 2;
	public String mPageLoaded;
	/**
	 * Set in onPause and cleared in onResume; while set, onKeyDown consumes no keys.
	 */
	private boolean mPausing;
	/**
	 * One of the WEBVIEW_DISPLAY_STATE_* values; the internal state gets no options-menu items.
	 */
	private int mDisplayState;
	private boolean bShowSurveyScreenOnExit;
	private boolean bShowWebviewRedirectBrowserDialog;
	public static final String PDF_VIEWER_URL = "https://drive.google.com/viewerng/viewer?embedded=true&url=";
	private static final String mPdfFileExtension = ".pdf";

	private String tag = "SL_PDF_TEST";

	/**
	 * Handler created on the thread that builds the activity (the main thread), so listener
	 * callbacks from other threads post here before touching views or showing toasts.
	 */
	private Handler mHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STALBLE_LOAD:
				didLoadStably = true;
				if (WEBVIEW_DISPLAY_STATE_1D == mDisplayState) {
				}
				break;
			case MSG_LIKE_DONE:
				if (WEBVIEW_DISPLAY_STATE_1D == mDisplayState) {
					mFlurryManager.logScanLikedEvent(mBarcodeValue, "1D");
				} else {
					mFlurryManager.logScanLikedEvent(mBarcodeValue, "2D");
				}

				Toast.makeText(
						mContext,
						mLanguageManager.getString(R.string.scan_history_saved_to_faves, "Scan Saved to Favorites!"),
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_URLSHORTEN_DONE:
				// 1 is CURRENT_ACTION_LIKE: the now-shortened link is liked through ShareManager;
				// any other action opens the share chooser with the same link.
				if (1 == mCurrentShortnerAction) {

					ShareManager
							.getInstance(mContext)
							.like(mCurrentShareData.getLink()); 
				} else {

					shareAction();
				}
				break;
			default:
				break;
			}
		}

	};

	
	/**
	 * Gives the response cache handler its stop callback before the superclass runs its own.
	 */
	@Override
	protected void onStop() {
		if (mResponseCacheHandler != null) {
			mResponseCacheHandler.onStop();
		}
		super.onStop();
	}
	/**
	 * Fetches the app-wide managers, sets up the WebView, updates the survey counter, then decides
	 * what to load from the Intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		mFlurryManager = ((AppManager) getApplication()).getInstance().getmFlurryManager();
		mLanguageManager = ((AppManager) getApplication()).getInstance().getmLanguageManager();
		mHistoryDbManager = ((AppManager) getApplication()).getInstance().getmDBManager();
		mContext = this;
		mPreferenceManager = SLPreferenceManager.getInstance(this);
		mPreferences = getPreferences(MODE_PRIVATE);
		bShowWebviewRedirectBrowserDialog=true;

		// The layout must be set before the drawer is built and before any findViewById call
		// below.
		setContentView(R.layout.activity_webview);
		super.onCreateDrawer(savedInstanceState, WebViewActivity.this);
		
		
		//progress bar was differed in ICS and another OS, chage webview wise progress bar
		if(AndroidVersionHelper.getAndroidVesion() >=14){
			// Both progress bars are in the layout; the one not used for this API level is hidden,
			// and progressBar ends up pointing at the other (the _ics bar on API 14 and up).
			progressBar = (ProgressBar) findViewById(R.id.webview_activity_bar);
			progressBar.setVisibility(View.GONE);
			progressBar = (ProgressBar) findViewById(R.id.webview_activity_bar_ics);				
		}else{
			progressBar = (ProgressBar) findViewById(R.id.webview_activity_bar_ics);
			progressBar.setVisibility(View.GONE);				
			progressBar = (ProgressBar) findViewById(R.id.webview_activity_bar);				
		}
		// Progress runs from 0 to 100, matching the values set in onPageStarted and
		// onPageFinished.
		progressBar.setMax(100);

		mWebViewAPIManager = WebViewAPIManager.newInstance();
		mWebView = (WebView) findViewById(R.id.webview_content);
		mWebView.setWebViewClient(new MyWebViewClient(this));
		// Cache is cleared on every creation, so each launch starts without earlier cached
		// resources in the WebView's cache.
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setGeolocationEnabled(true);
		mWebView.setDownloadListener(this);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants geolocation to whichever origin asks, without retaining the grant (third
				// argument false), so the prompt comes back for each new request.
				callback.invoke(origin, true, false);
			}
		});
		if(mWebViewAPIManager != null){
		mWebViewAPIManager.setAdvancedSettings(this, mWebView);
		mWebViewAPIManager.setHardwareAcceleration(this);
		}
		// newInstance may return null, so every use of the handler in this class is null-checked.
		mResponseCacheHandler = ResponseCacheHandler.newInstance(mContext);
		if(mResponseCacheHandler!=null){
			mResponseCacheHandler.onCreate(savedInstanceState);
		}
		
		// Survey counter: with -1 as the default, a first run stores 0, the next stores 1, and a
		// back press in that session sees 1 and shows the survey; counting stops once the stored
		// value reaches 5.
		int launchCount = mPreferenceManager.getAppLaunchCount(1);
		int surveyLimit = mPreferenceManager.getSurveyLauchLimit(-1);
		if ( surveyLimit < 5 ) {
			mPreferenceManager.setSurveyLauchLimit(1 + surveyLimit);
		}
		if ( LanguageManager.isStringSetTrue(this, R.string.conf_survey_enabled ) && launchCount != -1 ) {
			bShowSurveyScreenOnExit = true;
		}

		Intent launchIntent = getIntent();

		String tmpUrl = launchIntent.getDataString();
		Bundle extras = launchIntent.getExtras();
		if (extras == null) {
			if (tmpUrl != null && !"".equals(tmpUrl)) {

				// the page to load follows "webview" and one separator character
				String pageContent = tmpUrl.substring(Math.min(tmpUrl.indexOf("webview") + 8, tmpUrl.length()));
				mDisplayState = WEBVIEW_DISPLAY_STATE_INTERNAL;
				
				
				if (!"".equals(pageContent)) {
					Uri uri = Uri.parse(pageContent);
					mOriginalUrl = uri.toString();
					mDisplayState = WEBVIEW_DISPLAY_STATE_INTERNAL;
					loadUrlInWebview(mWebView, uri.toString());
				}
				else {

					mWebView.setBackgroundResource(R.drawable.bckg);
					mWebView.loadData(" ", "text/html", "UTF-8");
					LOGGER.warn("Error: empty web view content!!!");
				}
			}
		} else {
			
			// SDK mode only suppresses the options menu (see onCreateOptionsMenu).
			if (extras.containsKey(SDK_MODE) && launchIntent.getBooleanExtra(SDK_MODE, false)) {
				mIsSDK = true;
			}
			// A missing display state means the internal state, which hides the options menu.
			mDisplayState = launchIntent.getIntExtra(KEY_PAGE_DISPLAYSTATE, WEBVIEW_DISPLAY_STATE_INTERNAL);
			mPageName = launchIntent.getStringExtra(KEY_PAGE_NAME);
			if (WEBVIEW_DISPLAY_STATE_INTERNAL == mDisplayState) {
				mPageTitle = launchIntent.getStringExtra(KEY_PAGE_TITLE);
				if (mPageName != null && mPageName.equals("couponwallet")) {
				}
			}
			mBarcodeValue = launchIntent.getStringExtra(KEY_BARCODE_VALUE);
			// Favorite flag is kept in this activity's preferences under the barcode value and
			// written by the like menu action.
			mIsFavorite = mPreferences.getBoolean(mBarcodeValue, false);
			// A like manager exists only when a barcode value was passed, so the like menu item
			// and mLikeManager are present together.
			if (mBarcodeValue != null) {
				mLikeManager = new SLLikeManager(this, new SLLikeManager.LikeListener() {
					
					@Override
					public void onLikeSuccess() {
						mHander.sendEmptyMessage(MSG_LIKE_DONE);
					}
					
					@Override
					public void onLikeFailure() {
						if (!mLikeBtn.isEnabled()) {
						}
					}
					
					@Override
					public void onLikeCountFinished(int likeCount) {
					}

					@Override
					public void onError() {
						try {
							if (mLikeBtn.isEnabled()) {
							}
						}catch(Exception ex){
							LOGGER.debug("Error!",ex.getMessage());
						}
					}
				});
			} else {
				mLikeManager = null;
			}

			// Share data exists only when a share URL was passed; the share menu item is added
			// only in that case.
			String url = launchIntent.getStringExtra(KEY_PAGE_SHAREURL);
			if (url != null) {
				mCurrentShareData = new ShareData();
				mCurrentShareData.setLink(url);
				mCurrentShareData.setAppPageName("webview");
				
			}
			// Created for every extras launch; shortenUrl relies on mCurrentShareData being set,
			// which the share menu item guarantees.
			mShortUrlManager = new MyShortUrlManager(this);

			// Intent data takes priority over KEY_PAGE_CONTENT; inline HTML is loaded without
			// setting mOriginalUrl, so the open-in-browser item stays disabled.
			Uri uri = launchIntent.getData();
			if (uri != null) {
				mOriginalUrl = uri.toString();
				loadUrlInWebview(mWebView, uri.toString());
			} else {
				String pageContent = launchIntent.getStringExtra(KEY_PAGE_CONTENT);
				mWebView.setBackgroundColor(Color.TRANSPARENT);
				mWebView.setBackgroundResource(R.drawable.bckg);
				if (pageContent != null) {

					mWebView.loadData(pageContent, "text/html", "UTF-8");
				} else {
					LOGGER.warn("Error: empty web view content!!!");
				}
			}
		}
	}

	/**
	 * Attachments are first offered to any ACTION_VIEW handler by URI alone; other downloads (or
	 * attachments nobody handled) are opened with their MIME type.
	 */
	@Override
	public void onDownloadStart(String uri, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		if (contentDisposition != null && contentDisposition.contains("attachment")) {

			if (launchIntent(uri)) {
				return;
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(uri), mimetype);
		try {
			startActivity(intent);
		} catch (Exception e) {
			// If the typed view failed too, a plain view intent is tried before falling back to
			// the browser, and the activity finishes when the redirect preference is set.
			if (!launchIntent(uri)) {
				launchBrowserOnFailure(mOriginalUrl,OPEN_BROWSER_ERROR);
				if (mPreferenceManager.getWebviewErrorBrowserRedirectDialogIsOn()) {
					finish();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Back always finishes the activity with RESULT_OK, closing any full-screen video first and
	 * possibly starting the survey; other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(mPausing){
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebViewAPIManager != null && mWebViewAPIManager.isCustomViewOpen()) {
				mWebViewAPIManager.cleanUpVideoPlayer();
			}

			setResult(RESULT_OK);
			// The survey is started with request code -1, which never matches WEB_VIEW_REQUEST in
			// onActivityResult.
			if(mPreferenceManager.getSurveyLauchLimit(-1)==1 && bShowSurveyScreenOnExit ) {
				Intent i = new Intent();
				i.setClass(this, SurveyActivity.class);
				mPreferenceManager.setSurveyJustLaunched(true);
				startActivityForResult(i, -1);
				}
			     finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Resumes the WebView and the optional helper objects paused in onPause, and logs a page view
	 * when a page name was supplied.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(mPageName!=null)	
		{
			mFlurryManager.logPageView(mPageName);
		}
		mPausing = false;
		mWebView.onResume();
		if (mShortUrlManager != null) {
			mShortUrlManager.onResume();
		}
		if(mLikeManager!= null){
			mLikeManager.resume();
		}

	}
	@Override
	protected void onPause() {
		try{
			// WebView.onPause is called via reflection; any failure is only logged and the rest of
			// pausing still runs.
			Class.forName("android.webkit.WebView")
		       .getMethod("onPause", (Class[]) null)
		       .invoke(mWebView, (Object[]) null);
			}catch(Exception e){
				LOGGER.debug("Webview", "Caught an exception when trying to pause the webview",e);
			}
		    mPausing = true;
		   // Loading is stopped only when the pause is not part of finishing.
		   if(!this.isFinishing()) {
		        	mWebView.stopLoading();
		    }
		if (mShortUrlManager != null) {
			mShortUrlManager.onPause();
		}
		if(mLikeManager!= null){
			mLikeManager.pause();
		}
		super.onPause();
	}
	
	
	/**
	 * Routes every WebView event: caches static assets of one host, keeps http(s) links inside the
	 * WebView and sends other schemes to outside activities or the browser fallback.
	 */
	private class MyWebViewClient extends SLWebviewClient {
		private Context mContext;

		MyWebViewClient(Context context) {
			mContext = context;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String url){
			WebResourceResponse response = null;
			// Only .css/.png/.jpg/.js requests to that host are fetched here, and only when a
			// default response cache is installed; everything else is handled by the superclass.
			if(url.startsWith("http://1d.barcodia.example") && (url.contains(".css") || url.contains(".png") || url.contains(".jpg") || url.contains(".js") ) && mResponseCacheHandler!=null && mResponseCacheHandler.isResponseCacheDefaultPresent()){
				try{
					URL myURL = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) HttpInstrumentation.openConnection(myURL.openConnection());
					connection.setUseCaches(true);
					connection.setRequestProperty("connection", "close");
					// Identity encoding keeps the body uncompressed, since the raw stream is
					// handed straight to the WebResourceResponse.
					connection.setRequestProperty("Accept-Encoding", "identity");
					connection.addRequestProperty("sl_webview", "true");
					connection.connect();
					String contentType = connection.getContentType();
					// Content type split at ";": "text/css; charset=UTF-8" gives mime "text/css"
					// and, after stripping "charset=" and trimming, encoding "UTF-8"; without ";"
					// the whole value is the mime and UTF-8 is assumed.
					int idx = contentType.indexOf(";");
					String mime = idx == -1 ? contentType : idx >= 0 ? contentType.substring(0,
							idx) : contentType;
					String encoding = idx == -1 ? "UTF-8" : idx >= 0 ? contentType.substring(idx
							+ ";".length()) : "UTF-8";
					encoding = encoding.replaceAll("charset=", "").trim();
					response = new WebResourceResponse(mime ,encoding ,connection.getInputStream());	
				} catch (MalformedURLException e) {
					LOGGER.error("malformed url in WebViewActivity", e);
				} catch (IOException e) {
					LOGGER.error("IO exception in WebViewActivity", e);
				}
			}
			else
			{
				// On a fetch failure response stays null, which lets the WebView load the resource
				// itself.
				response = super.shouldInterceptRequest(view, url);
			}
			return response; 
		} 
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null) {
				// Links with this scheme are consumed and go nowhere.
				if (url.startsWith("meltara://")) {
					return true;
				}
				// Case-insensitive http(s) links load inside the WebView through loadUrlInWebview,
				// so PDF links are rewritten to the viewer too.
				if ((url.toLowerCase().startsWith("http://")) || ((url.toLowerCase().startsWith("https://")))) {
					if (mOriginalUrl == null) {
						mOriginalUrl = url;
					}
					loadUrlInWebview(view, url);
					return true;
				}
				// Any other scheme is first offered to an ACTION_VIEW activity; launchIntent
				// returns false when starting it throws.
				if (launchIntent(url)) {
					return true;
				}
				// let the WebView itself handle http-like schemes
				if (url.startsWith("http") || url.startsWith("https")) {
					return false;
				}
				
				// handle other schemes, including intent: URLs
				
				Uri uri = Uri.parse(url);
				// Checks for a handler before starting, to avoid the exception on a failed start.
				PackageManager packageManager = getPackageManager();
				Intent browseIntent = new Intent(Intent.ACTION_VIEW).setData(uri);

				if(browseIntent.resolveActivity(packageManager) != null){
					startActivity(browseIntent);
					return true;
				}
			
				// intent: URLs are parsed and limited to browsable activities by clearing the
				// explicit component and selector; if none match, the browser_fallback_url extra
				// is loaded, then the package's market page is tried.
				if (url.startsWith("intent:")) {
					try {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);
							return true;
						}
						// try to find fallback url
						String fallbackUrl = intent.getStringExtra("browser_fallback_url");
						if (fallbackUrl != null) {
							view.loadUrl(fallbackUrl);
							return true;
						}
						String packageName = intent.getPackage();
						Uri uri2 = Uri.parse("market://details?id=" + packageName);
						intent = new Intent(Intent.ACTION_VIEW).setData(uri2);
						if (intent.resolveActivity(packageManager) != null) {
							startActivity(intent);
							return true;
						}
					} catch (URISyntaxException e) {
					}

				}
				// Anything still unhandled goes to the browser fallback with mOriginalUrl, and the
				// URL is reported as handled.
				launchBrowserOnFailure(mOriginalUrl, OPEN_BROWSER_ERROR);
				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		    mPageLoaded=url;
			progressBar.setProgress(100);
			progressBar.setVisibility(View.GONE);			
			super.onPageFinished(view, url);
			// The stable-load message is scheduled STABLE_LOAD_TIME_LIMIT (1000 ms) later;
			// onPageStarted cancels it, so a redirect within that second restarts the wait.
			if(!didLoadStably) {
				mHander.sendEmptyMessageDelayed(MSG_STALBLE_LOAD, STABLE_LOAD_TIME_LIMIT);
			}
			if (mPageTitle != null || WEBVIEW_DISPLAY_STATE_1D == mDisplayState) {
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);	
			progressBar.setProgress(0);
			// Cancels a stable-load message still pending from the previous page.
			mHander.removeMessages(MSG_STALBLE_LOAD);
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			mWebView.refreshDrawableState();
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, java.lang.String host,
				java.lang.String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			// The current URL is passed, but it only goes into the logged event; the browser opens
			// mOriginalUrl.
			launchBrowserOnFailure(view.getUrl(), OPEN_BROWSER_ERROR);
		}

		@Override
		public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
			super.onReceivedLoginRequest(view, realm, account, args);
		}

		/**
		 * Loading waits until the user picks continue (proceed) or cancel in the dialog.
		 */
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("SSL Error: Certificate Invalid");
			builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// the user chose to continue despite the certificate error
					handler.proceed();
				}
			});
			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {	
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Bad URL and host-lookup errors only show a toast; SSL, scheme, authentication and
			// unknown errors try an outside activity first, then the browser fallback.
			switch (errorCode) {				
				case WebViewClient.ERROR_BAD_URL:
				case WebViewClient.ERROR_HOST_LOOKUP: {
					Toast
							.makeText(
									mContext,
									mLanguageManager.getString(R.string.msg_uri_unsupported, "URI not Supported"),
									Toast.LENGTH_SHORT).show();
				}
				break;
				case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
				case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
				case WebViewClient.ERROR_AUTHENTICATION:
				case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
				case WebViewClient.ERROR_UNKNOWN: {
					if (!launchIntent(failingUrl)) {
						launchBrowserOnFailure(mOriginalUrl, OPEN_BROWSER_ERROR);
					}
				}
				break;
		    	default:
		    		break;    				
			}

		}
	}


	/**
	 * Returns true only if startActivity did not throw, e.g. false when no activity handles the
	 * URI.
	 */
	private boolean launchIntent(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * OPEN_BROWSER_ERROR may show a confirmation dialog first; any other code (the menu item) goes
	 * straight to launch_browser.
	 */
	public void launchBrowserOnFailure(String url, int errorCode) {
		// only error-triggered launches ask the user first
		if (errorCode == OPEN_BROWSER_ERROR) {
			// The preference is true once the user ticked "Do not show again", in which case the
			// browser opens at once.
			if (!mPreferenceManager.getWebviewErrorBrowserRedirectDialogIsOn()) {

				// ask the user before launching the content in another application
				if (bShowWebviewRedirectBrowserDialog) { 
					// The dialog only opens the browser when OK is pressed; cancel leaves the
					// activity on screen.
					View checkBoxView = View.inflate(this, R.layout.checkbox, null);
					final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
					checkBox.setChecked(false);
					checkBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Ticking or unticking saves the choice immediately, before either
							// button is pressed.
							mPreferenceManager.setWebviewErrorBrowserRedirectDialogIsOn(isChecked);
						}
					});	

					checkBox.setText(mLanguageManager.getString(R.string.msg_webview_dialog_show_again, "Do not show again."));
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setMessage(
							mLanguageManager.getString(R.string.txt_webview_error_message,
									"Launching this content in another application to provide you with the best experience. Click the back button to return to the Barcodia app"))
									.setView(checkBoxView)
									.setCancelable(false)
									.setPositiveButton(mLanguageManager.getString(R.string.cmd_ok, "OK"),
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int v) {
											mPreferenceManager.setWebviewErrorBrowserRedirectDialogIsOn(checkBox.isChecked());										
											launch_browser();
										}
									})
									.setNegativeButton(mLanguageManager.getString(R.string.cmd_cancel, "Cancel"),
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Cancel keeps the dialog enabled for the next failure
											// and still saves the checkbox state.
											bShowWebviewRedirectBrowserDialog = true;
											mPreferenceManager.setWebviewErrorBrowserRedirectDialogIsOn(checkBox.isChecked());										
											dialog.cancel();
										}
									});

					alert.show();
					// Logged when the dialog is shown, whatever the user then chooses.
					mFlurryManager.logEvent("webview_error_recovered", "code_url", url);
				}
			}  else {
				launch_browser();
			}
		}else{
			launch_browser();

		}
	}

	/**
	 * Always opens mOriginalUrl and always finishes the activity, even when parsing or starting
	 * fails and a toast is shown instead.
	 */
	void launch_browser() {
		Uri uri;
		try {
			uri = Uri.parse(mOriginalUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception e2) {
			Toast.makeText(mContext, mLanguageManager.getString(R.string.msg_uri_unsupported,
					"URI not Supported"), Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	public String getmOriginalURL() {
		return mOriginalUrl;
	}
	 /**
	  * WEB_VIEW_RESULT on WEB_VIEW_REQUEST finishes this activity as well, closing both screens.
	  */
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WEB_VIEW_REQUEST && resultCode == WEB_VIEW_RESULT) {
			finish(); 
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		mWebView.setVisibility(View.GONE); 
		super.onDestroy();
	}
	/**
	 * SDK mode and the internal display state show no items; otherwise open-in-browser is always
	 * added, share when share data exists, and like when a barcode value exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mIsSDK) {
			if (WEBVIEW_DISPLAY_STATE_INTERNAL == mDisplayState) {
				mOpenInBrowserMenuItem = null;
			} else {
				mOpenInBrowserMenuItem = menu.add(0, MENU_OPEN_IN_BROWSER, 0, getStringResource(R.string.cmd_open_in_browser, "Open in Browser"));
				mOpenInBrowserMenuItem.setIcon(R.drawable.browser);

				if(mCurrentShareData!=null)
				{
					MenuItem shareop =	menu.add(0, MENU_SHARE , 0, getStringResource(R.string.cmd_share));
					shareop.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareop.setIcon(R.drawable.menu_share);
				}

				if(mBarcodeValue!=null)
				{
					MenuItem likeop =	menu.add(0, MENU_LIKE, 0, getStringResource(R.string.cmd_like));
					mLikeBtn = likeop;
					likeop.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					// Icon reflects the stored favorite flag read in onCreate.
					if (mIsFavorite) {
						likeop.setIcon(R.drawable.bar_icon_like_enable);
					} else {
						likeop.setIcon(R.drawable.bar_icon_like_disable);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Called when an options item is selected.
	 * <p>
	 * Determines which options item was selected and reacts appropriately.
	 * </p>
	 * 
	 * @param item
	 *            menu item selected by user
	 * @return boolean true if the menu event was successfully handled; false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handled items return true; unknown ids go to the superclass.
		switch (item.getItemId()) {
		
		case MENU_OPEN_IN_BROWSER:
			// User-initiated code, so no redirect dialog is shown.
			launchBrowserOnFailure(mOriginalUrl,OPEN_BROWSER_USER_INITIATED);
			break;
		
		case MENU_LIKE:
			if (mLikeManager != null) {
				// Flag is saved and the icon turned on before the like request is sent, so both
				// stay set even if the like manager reports failure.
				SharedPreferences preferences = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(mBarcodeValue, true);
				editor.commit();
				item.setIcon(R.drawable.bar_icon_like_enable);
				mLikeManager.like(mBarcodeValue);
			}
			break;
		case MENU_SHARE:
			// Shortening goes through mHander: shareAction runs when MSG_URLSHORTEN_DONE arrives.
			mShortUrlManager.shortenUrl(CURRENT_ACTION_SHARE);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (!mIsSDK) {
			// Open-in-browser is enabled only once there is an original URL to open.
			if (mOpenInBrowserMenuItem != null) {
				mOpenInBrowserMenuItem.setEnabled(mOriginalUrl != null);
			}
			return super.onPrepareOptionsMenu(menu);
		}
		return true;
	}

	/**
	 * Shortens the share link once and caches it; later requests skip the service and post
	 * MSG_URLSHORTEN_DONE directly.
	 */
	private class MyShortUrlManager implements SLUrlShortnerListener {

		Context iContext;
		SLUrlShortnerService iShortenerService;
		String iShortShareUrl;

		MyShortUrlManager(Context context) {
			iContext = context;
		}

		boolean isUrlShortned() {
			return iShortShareUrl != null;
		}

		/**
		 * The action is stored first so the handler knows what to do when shortening completes;
		 * the service is created lazily on first use.
		 */
		void shortenUrl(int action) {
			mCurrentShortnerAction = action;
			if(!isUrlShortned()) {
				if(iShortenerService==null) {
					iShortenerService = new SLUrlShortenerServiceGooGl(iContext, this);
				}
				iShortenerService.shortenUrl(mCurrentShareData.getLink());
			} else {
				mHander.sendEmptyMessage(MSG_URLSHORTEN_DONE);
			}
		}

		@Override
		public void onUrlShortnerStarted(String uri) {
		}

		@Override
		public void onUrlShortnerSuccess(String uri, String result) {
			// The shortened link replaces the share link, so later shares and likes use it.
			iShortShareUrl = result;
			mCurrentShareData.setLink(iShortShareUrl);
			mHander.sendEmptyMessage(MSG_URLSHORTEN_DONE);
		}

		/**
		 * Errors still post MSG_URLSHORTEN_DONE, so sharing proceeds with the unshortened link.
		 */
		@Override
		public void onUrlShortnerError(String uri, Exception error) {
			// we cant shorten, so just share url
			mHander.sendEmptyMessage(MSG_URLSHORTEN_DONE);
		}

		/**
		 * Pause/resume are forwarded only once the service exists.
		 */
		public void onPause() {
			if (iShortenerService != null) {
				iShortenerService.onPause();
			}
		}

		public void onResume() {
			if (iShortenerService != null) {
				iShortenerService.onResume();
			}
		}

	}

	/**
	 * PDF links are rewritten first; with the API manager present, debuggable builds also enable
	 * WebView content debugging.
	 */
	public void loadUrlInWebview(WebView wv, String url) {
		String pdfCheckedUrl = handlePdfUrl(url);
		if(mWebViewAPIManager!=null){
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				  WebView.setWebContentsDebuggingEnabled(true);
			}
			wv.getSettings().setJavaScriptEnabled(true);
			mWebViewAPIManager.loadUrlInWebview(wv, pdfCheckedUrl);
		}else{
			wv.loadUrl(pdfCheckedUrl);
		}
	}

	public String handlePdfUrl(String url)
	{
		try {
			URL resource = new URL(url);

			String path = resource.getPath();
			if (path != null) {
				int length = path.length();
				// Paths of four characters or fewer, such as "/pdf" or ".pdf", are never
				// rewritten.
				if (length > 4) {
					String ext = path.substring(length - 4);
					if (ext.equalsIgnoreCase(mPdfFileExtension)) {
						// this is a PDF: show it through the Google Docs viewer
						url = PDF_VIEWER_URL + Uri.encode(url, ":/");
						Log.d("PDF_TEST", "url: " + url + " path: " + path + " ext: " + ext);
					}
				}
			}

		} catch (MalformedURLException e) {
			// URLs that java.net.URL cannot parse (unknown schemes, relative links) are returned
			// unchanged.
			e.printStackTrace();
		}

		return url;

	}
	/**
	 * Offers the browser when the WebView cannot show the content; OK goes through the error path,
	 * so the redirect dialog may follow.
	 */
	public void onUnsupportedCustomView(){

		//prompt user to launch browser (where some content should be playable)
		SLAlertDialog webviewAlert = new SLAlertDialog(mContext);
		webviewAlert.setTitle(mLanguageManager.getString(R.string.title_unsupportedview, "Unsupported"));
		webviewAlert.setMessage(mLanguageManager.getString(R.string.msg_unsupportedview, "Unable to open content. Please select \"OK\" to view content in browser."));		
		webviewAlert.setNegativeButton(mLanguageManager.getString(R.string.cmd_cancel, "Cancel"), new SLActionCallback() {
			@Override
			public void onClick(View view) {
				// nothing to do here			
			}
		});
		webviewAlert.setPositiveButton(mLanguageManager.getString(R.string.cmd_ok, "OK"), new SLActionCallback() {
			@Override
			public void onClick(View view) {
				launchBrowserOnFailure(mOriginalUrl,OPEN_BROWSER_ERROR);
			}
		});

			webviewAlert.show();
	
	}
	
	 public void setValue(int progress) {
		 progressBar.setProgress(progress);
     }

	/**
	 * DIALOG_SHARE_MENU builds a ShareDialog; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_SHARE_MENU: {
				return new ShareDialog(WebViewActivity.this);
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}


	/**
	 * Builds a plain-text share with the app name and the current share link, then shows the
	 * system chooser.
	 */
	private void shareAction(){

		// shareIntent is one reused field; setting EXTRA_TEXT again replaces the previous text.
		shareIntent.setType(shareType);
		
		String mShareText = "I found this using the "+getString(R.string.app_name)+" mobile app: "+mCurrentShareData.getLink();
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
		startActivity(Intent.createChooser(shareIntent, "Share"));
	}
 
}
