/*
 * Wraps FlurryAgent so that every session and logging call does nothing unless configuration
 * enabled Flurry and the version check in the constructor passed. Each logging method builds a
 * parameter map from generateBasicParam, which adds the app id when an SDKManager instance already
 * exists, then adds event-specific entries and sends the event. The public string constants are
 * page names, event names and parameter keys or values for callers to pass in, and the private
 * ones are used only by the helper methods here. disable() can switch the whole wrapper off later,
 * after which every guarded call does nothing.
 */
package com.MeltaRa.manager;

import android.content.Context;
import android.content.ContextWrapper;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.sharing.ShareData;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SLFlurryManager {
	private static Logger LOGGER = LoggerFactory.getLogger(SLFlurryManager.class);

	/**
	 * The key is read from resources only when Flurry is enabled, and disable() clears both
	 * fields.
	 */
	private String mFlurryKey = "";
	private boolean mFlurryEnabled = false;

	// page view
	public final static String PAGE_INTRODUCTION = "intro";
	public final static String PAGE_TERMSCONDITION = "t&c";
	public final static String PAGE_EULA = "eula";
	public final static String PAGE_PRIVACY = "privacy";
	public final static String PAGE_SCANNER = "scanner";
	public final static String PAGE_MENU_CODE = "menu_code";
	public final static String PAGE_HISTORY = "history";
	public final static String PAGE_LIVEFEED = "live_feed";
	public final static String PAGE_SETTINGS = "settings";
	public final static String PAGE_ABOUT = "about";
	public final static String PAGE_MORE = "more";
	public final static String PAGE_HELP = "help";
	public final static String PAGE_HUB = "hub";
	public final static String PAGE_COUPONWALLET = "couponwallet";
	public final static String PAGE_WEBVIEW = "webview";
	public final static String PAGE_RATING = "app_rating";
	public final static String PAGE_WHATSNEW = "whats_new";
	public final static String PAGE_SURVEY = "survey";
	public final static String PAGE_SCANNERSELECT = "scanner_select";
	public final static String PAGE_GIMBAL_NOTIFICATION = "gimbal";
	public final static String PAGE_1D = "1d_landing";
    public final static String PAGE_ATTRIBUTION = "attribution";
    public static final String PAGE_QRCARD_INTRO = "qrcard_intro";
	public final static String PAGE_CREATE_QRCARD = "create_qrcard";
	public final static String PAGE_DISPLAY_QRCARD = "display_qrcard";
    public final static String PAGE_EDIT_QRCARD = "edit_qrcard";
    public final static String PAGE_NATIVE_PRODUCT = "native_product";

    // event
	public final static String START_SCREEN_CHANGED = "start_screen_changed";
	public final static String SOUND_SETTING_CHANGED = "sound_setting_changed";
	public final static String BROWSER_PROMPT_SETTING_CHANGED = "web_prompt_setting_changed";
	public final static String EVENT_POST_RECOMMENDS_SETTING_CHANGED = "fb_recommends_setting_changed";
	public final static String TARGET_SELECT = "scanner_target_selected";

	public final static String BROWSER_PROMPT_SHOWN = "web_prompt_shown";
	public final static String BROWSER_PROMPT_CANCELED = "web_prompt_canceled";
	public final static String MENU_CODE_ITEM_EXECUTED = "menu_code_item_executed";
	public final static String HISTORY_OPENED_FROM_FAVORITES = "history_opened_from_favorites";
	public final static String HISTORY_OPENED_WITH_PENDINGSCAN = "history_opened_with_pendingscan";
	public final static String SCANNER_AD_LOAD = "ad_loaded_in_scanner";
	public final static String CONNECTION_ERROR = "connection_error";
	public final static String EVENT_WEBVIEW_ERROR_RECOVERED = "webview_error_recovered";
	public final static String APPRATE_COMPLETED = "apprate_completed";
	public final static String APPRATE_SKIPPED = "apprate_skipped";
	private final static String PAGE_VIEW = "page_view_";
	public final static String INTRO_ATT = "intro_att";
	public final static String INTRO_SAVE_EVERYWHERE = "intro_save_everywhere";
	public final static String INTRO_SHOP_SAVE = "intro_shop_save";
	public final static String INTRO_SHOP_SMART = "intro_shop_smart";
	public final static String INTRO_SKIPPED = "intro_skipped";
	public final static String INTRO_BIDI_PAGE_1 = "intro_bidi_page_1";
	public final static String INTRO_BIDI_PAGE_2 = "intro_bidi_page_2";
	public final static String INTRO_FB_LOGIN_TOUCHED = "intro_fb_login_touched";
	public final static String INTRO_FB_LOGIN_COMPLETE = "intro_fb_login_complete";
	public final static String BACKUP_INTRO_CLICKED = "BACKUP_INTRO_CLICKED";
	public final static String HISTORY_BACKUP_DISPLAYED = "history_backup_displayed";
	public final static String HISTORY_BACKUP_COMPLETED = "history_backup_completed";
	public final static String PROFILE_SURVEY_SKIPPED = "profile_survey_skipped";
	public final static String PROFILE_SURVEY_SUBMITTED = "profile_survey_submitted";
	public final static String FB_LOGIN_STARTED = "facebook_login_started";
	public final static String FB_LOGIN_SUCCESS = "facebook_login_success";
	public final static String FB_LOGIN_FAILURE = "facebook_login_failure";
	public final static String FB_LOGOUT = "facebook_logout";
	public final static String FB_PROFILE_UPDATED = "facebook_profile_updated";
	public final static String PLAY_SERVICES_FAIL = "play_services_fail";

	/**
	 * Unlike most event names here, these and the product events below contain spaces, and they
	 * are sent exactly as written.
	 */
	public final static String PUSHSPRING_STARTED = "pushspring service running";
	public final static String GIMBAL_STARTED = "gimbal service running";
	public final static String SENSE360_STARTED = "sense360 service running";
	public final static String NEWRELIC_STARTED = "newrelic service running";
	public final static String INMARKET_STARTED = "inmarket service running";

    public static final String WHATS_NEW_FB_LOGIN_TOUCHED = "whats_new_fb_login_touched";
    public static final String WHATS_NEW_FB_LOGIN_COMPLETE = "whats_new_fb_login_complete";

	public static final String QRCARD_CMPPAGE_LAUNCHED = "qrcard_cmppage_launched";
	public static final String QRCARD_EDIT_SAVED = "qrcard_edit_saved";
	public static final String QRCARD_EDIT_QUIT = "qrcard_edit_quit";

    public static final String PRODUCT_NOT_FOUND = "product not identified";
    public static final String PRODUCT_FOUND = "product identified";
    public static final String PRODUCT_IMAGE_FOUND = "product image found";
	public static final String PRODUCT_IMAGE_NOT_FOUND = "product image not found";

	public static final String PRODUCT_ZERO_PRICES_FOUND = "no product price found";
	public static final String PRODUCT_ONE_PRICE_FOUND = "one product price found";
	public static final String PRODUCT_PRICES_FOUND = "more than one product price found";

	/**
	 * The private names and keys can only be reached through the dedicated log methods, for
	 * example SCAN_LIKED through logScanLikedEvent.
	 */
	private final static String PARA_LIKESCAN_TYPE = "like_type";
	private final static String SCAN_LIKED = "scan_liked";

	// param
    public final static String PARA_HISTORY_OPENED_FROM_FAVORITES = "param_opened_from_favorites";

    /**
     * "source" and "type" are the two keys of every barcode_scanned event that logBarcodeScanEvent
     * builds.
     */
    private final static String PARA_SCAN_SOURCE = "source";
	public final static String PARA_SCANSOURCE_TEXT = "textentry";
	public final static String PARA_SCANSOURCE_SCAN = "scan";
	public final static String PARA_SCANSOURCE_IMAGE = "image";
	public final static String PARA_SCANSOURCE_HISTORY = "history";
	public final static String PARA_SCANSOURCE_LIVEFEED = "livefeed";
	public final static String PARA_SCANSOURCE_PENDING = "pending";
	public final static String PARA_PENDING_SCAN_COUNT = "pending_scan_count";

	public final static String PARA_PLAY_SERVICES_FAIL_ERROR_NUMBER = "play_services_fail_error_number";

	/**
	 * "type" is also the value of PARA_ERROR_TYPE, so both constants produce the same key.
	 */
	public final static String PARA_SCAN_TYPE = "type";
	public final static String PARA_SCANTYPE_UNKNOWN = "unknown";
	public final static String PARA_SCANTYPE_1D = "1d";
	public final static String PARA_SCANTYPE_2D = "2d";

	private final static String BARCODE_SCANNED = "barcode_scanned";

	/**
	 * logQRcardSaveEvent uses these, with save_successful set to "true" or "false".
	 */
	private static final String QRCARD_IMAGE_SAVED = "qrcard_image_saved";
	private final static String PARA_QRCARD_IMAGESAVE_SUCCESS = "save_successful";

	public final static String PARA_START_SCREEN_NAME = "start_screen_name";

	/**
	 * logScanSharedEvent fills these keys, and share_screensource joins the other two with an
	 * underscore.
	 */
	private final static String SCAN_SHARED = "scan_shared";
	private final static String PARA_SHARESCAN_SCREEN = "share_screen";
	private final static String PARA_SHARESCAN_SCREENSOURCE = "share_screensource";
	private final static String PARA_SHARESCAN_SOURCE = "share_source";

	public static final String START_GALLERY_DECODE = "start_gallery_decode";
	public static final String FAIL_GALLERY_DECODE = "fail_gallery_decode";
	public static final String ABORT_GALLERY_DECODE = "abort_gallery_decode";
	public static final String ERROR_GALLERY_DECODE = "error_gallery_decode";
	public static final String PARA_GALLERY_DECODE_ERROR = "error_message";

    public static final String PARA_SELECTED_TARGET = "selected_target";
	public static final String PARA_MENU_ITEM_POSITION = "item_position";

    public static final String PARA_ERROR_TYPE = "type";
    public static final String PARA_ERROR_SCREENNAME = "screen_name";
    public static final String PARA_VALUE_ERROR_TYPE_NETWORK = "network";
    public static final String PARA_VALUE_ERROR_TYPE_SERVER = "server";

    /**
     * generateBasicParam stores the SDK app id under this key on every event.
     */
    private final static String PARA_APP_ID = "app_id";
	private final static String PARA_VALUE_ON = "ON";
	private final static String PARA_VALUE_OFF = "OFF";
	private final static String PARA_NEW_SETTING = "new_setting";

    public static final String PARAM_USER_GOT_PRODUCT_SCAN_RESULTS_NUM_OF_RESULTS = "param_user_got_product_scan_results_num_of_results";
    public static final String USER_GOT_PRODUCT_SCAN_RESULTS_SUCCESSFULLY = "event_user_got_product_scan_results_successfully";
    public static final String USER_DID_A_PRODUCT_SEARCH = "event_user_did_a_product_search";
    public static final String USER_CLICKED_ON_PRODUCT_SEARCH_RESULT_ITEM = "event_user_clicked_on_product_search_result_item";
    public static final String USER_CLICKED_ON_STORE_SEARCH_RESULT_ITEM = "event_user_clicked_on_nearby_store_result_item";


    /**
     * Both conditions must hold at construction. If either fails, the key stays empty and nothing
     * is sent for the lifetime of this instance, since no method sets the flag back to true.
     */
    @Inject
	public SLFlurryManager(Context context) {
        mFlurryEnabled = LanguageManager.isStringSetTrue(context, R.string.conf_flurry_enabled) && isOSVersionCompatibleWithFlurry();
        if (mFlurryEnabled) {
            mFlurryKey = context.getResources().getString(R.string.conf_flurry_key);
        }
	}

	/**
	 * This is a one-way switch: afterwards every guarded method returns without contacting
	 * FlurryAgent.
	 */
	public void disable() {
		mFlurryEnabled = false;
		mFlurryKey = "";
	}

    /**
     * Returns false for versions below 10 as reported by AndroidVersionHelper, which keeps the
     * constructor from enabling Flurry there.
     */
    public boolean isOSVersionCompatibleWithFlurry() {
        if (AndroidVersionHelper.getAndroidVesion() < 10) {
            return false;
        }
        return true;
    }

	public void startSession(ContextWrapper context) {
		if (mFlurryEnabled) {
			// A missing AsyncTask class only prints a stack trace, and the session is started
			// regardless.
			try {
				Class.forName("android.os.AsyncTask");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			FlurryAgent.onStartSession(context, mFlurryKey);

			// The user id is logged at debug level and then set on FlurryAgent after the session
			// starts. SDKManager.getInstance is called with this context both times.
			LOGGER.debug(SDKManager.getInstance(context).getUserId());
			FlurryAgent.setUserId(SDKManager.getInstance(context).getUserId());
		}
	}

	/**
	 * Does nothing when disabled, so start and end calls stay paired only if the enabled state
	 * does not change between them.
	 */
	public void endSession(Context context) {
		if (mFlurryEnabled) {
			FlurryAgent.onEndSession(context);
		}
	}

	/**
	 * Prefixes the page name, so "history" becomes "page_view_history", and attaches the basic
	 * parameters.
	 */
	public void logPageView(String pageName) {
		if (mFlurryEnabled) {
			Map<String, String> params = generateBasicParam();
			FlurryAgent.logEvent(PAGE_VIEW + pageName, params);
		}
	}

	public void logEvent(String eventName) {
		if (mFlurryEnabled) {
			Map<String, String> params = generateBasicParam();
			FlurryAgent.logEvent(eventName, params);
		}
	}

	/**
	 * A paramName equal to the app id key replaces the basic value, because it is put after
	 * generateBasicParam fills the map.
	 */
	public void logEvent(String eventName, String paramName, String paramValue) {
		if (mFlurryEnabled) {
			Map<String, String> params = generateBasicParam();
			params.put(paramName, paramValue);
			FlurryAgent.logEvent(eventName, params);
		}
	}

	/**
	 * Adds the basic parameters into the caller's own map, overwriting any app_id entry the caller
	 * set, so the map has changed after the call. When Flurry is disabled the map is left
	 * untouched.
	 */
	public void logEvent(String eventName, HashMap<String, String> params) {
		if (mFlurryEnabled) {
			params.putAll(generateBasicParam());
			FlurryAgent.logEvent(eventName, params);
		}
	}

	/**
	 * Records the new value as "ON" or "OFF" under new_setting.
	 */
	public void logSettingChangeEvent(String eventName, boolean newOpt) {
		if (mFlurryEnabled) {
			Map<String, String> params = generateBasicParam();
			if (newOpt) {
				params.put(PARA_NEW_SETTING, PARA_VALUE_ON);
			} else {
				params.put(PARA_NEW_SETTING, PARA_VALUE_OFF);
			}
			FlurryAgent.logEvent(eventName, params);
		}
	}

	/**
	 * The parameter value is the string "true".
	 */
	public void logFavoriteClickedEvent() {
		logEvent(HISTORY_OPENED_FROM_FAVORITES, PARA_HISTORY_OPENED_FROM_FAVORITES, Boolean.toString(true));
	}

	/**
	 * Classifies the extras string case-insensitively after trimming: "[E0" or "1D" map to the 1D
	 * type, "QR", "ZQR_CODE" or "2D" map to the 2D type, and anything else maps to unknown, so "
	 * qr " yields "2d". The extras argument must be non-null because trim is called on it. Logging
	 * goes through the map overload, so the basic parameters are added.
	 */
	public void logBarcodeScanEvent(String source, String qustodianScanExtras) {
		String scanType = PARA_SCANTYPE_UNKNOWN;

		if (qustodianScanExtras.trim().equalsIgnoreCase("[E0") || qustodianScanExtras.trim().equalsIgnoreCase("1D") ||
                qustodianScanExtras.equals("1d")) {
			scanType = PARA_SCANTYPE_1D;
		} else if (qustodianScanExtras.trim().equalsIgnoreCase("QR") || qustodianScanExtras.trim().equalsIgnoreCase("ZQR_CODE") ||
                qustodianScanExtras.trim().equalsIgnoreCase("2D") || qustodianScanExtras.equals("2d")) {
            scanType = PARA_SCANTYPE_2D;
		}

		HashMap<String, String> params = new HashMap<>();
		params.put(PARA_SCAN_SOURCE, source);
		params.put(PARA_SCAN_TYPE, scanType);
		logEvent(BARCODE_SCANNED, params);
	}

	/**
	 * Passes "unknown", which matches none of the rules above, so this event is always typed
	 * unknown.
	 */
	public void logBarcodeScanEvent(String source) {
		logBarcodeScanEvent(source, PARA_SCANTYPE_UNKNOWN);
	}

	public void logStartScreenChangedEvent(String screenName) {
		logEvent(START_SCREEN_CHANGED, PARA_START_SCREEN_NAME, screenName);
	}

	/**
	 * Sends the message text under error_message, together with the basic parameters.
	 */
	public void logGalleryDecodeError(String errorMsg) {
		logEvent(ERROR_GALLERY_DECODE, PARA_GALLERY_DECODE_ERROR, errorMsg);
	}

	public void logQRcardSaveEvent(boolean success) {
		// Boolean.toString already yields "true" or "false", so the value is lowercase either way.
		logEvent(QRCARD_IMAGE_SAVED, PARA_QRCARD_IMAGESAVE_SUCCESS, Boolean.toString(success).toLowerCase());
	}

	/**
	 * A null page name becomes empty, so with source "sms" the combined value is "_sms", and with
	 * page "history" it is "history_sms". shareData itself must be non-null.
	 */
	public void logScanSharedEvent(String source, ShareData shareData) {
		HashMap<String, String> params = new HashMap<>();
		String page = "";
		if (shareData.getAppPageName() != null) {
			page = shareData.getAppPageName();
		}
		params.put(PARA_SHARESCAN_SOURCE, source);
		params.put(PARA_SHARESCAN_SCREEN, page);
		params.put(PARA_SHARESCAN_SCREENSOURCE, page + "_" + source);
		logEvent(SCAN_SHARED, params);
	}

	/**
	 * Sends type under the like_type key, together with the basic parameters.
	 */
	public void logScanLikedEvent(String scanSource, String type) {
		logEvent(SCAN_LIKED, PARA_LIKESCAN_TYPE, type);
	}

	/**
	 * Returns a new mutable map on each call, so callers can add entries freely. Without an
	 * existing SDKManager instance the map is empty and events go out without an app id.
	 */
	private Map<String, String> generateBasicParam() {
		Map<String, String> params = new HashMap<>();

		// the SDK instance may not exist yet
		if (SDKManager.getExistingInstance() != null) {
			params.put(PARA_APP_ID, SDKManager.getExistingInstance().getAppId());
		}

		return params;
	}
}
