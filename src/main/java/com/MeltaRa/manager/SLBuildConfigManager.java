/*
 * Reads build-time feature flags and values from string resources once, in the constructor, and
 * exposes them through plain getters. Integer settings are parsed with fallbacks, so a malformed
 * resource leaves a disabled or default value and a logged error rather than an exception. Boolean
 * flags come from LanguageManager.isStringSetTrue and free text from LanguageManager.getString
 * with a default, and the carrier list goes through parseListOfDisabledCarriers. Only
 * isPrintCodeEnabled is computed at call time, because it also checks the platform version.
 */
package com.MeltaRa.manager;

import android.content.Context;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.language.LanguageManager;
import com.google.inject.Singleton;
import com.microsoft.tag.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SLBuildConfigManager {
	private static Logger LOGGER = LoggerFactory.getLogger(SLBuildConfigManager.class);
	/**
	 * These are the three values conf_weburl_prompt may hold, and the constructor folds any other
	 * number into BROWSER_PROMPT_DISABLE.
	 */
	private static final int BROWSER_PROMPT_DISABLE = -1;
	private static final int BROWSER_PROMPT_OFF = 0;
	private static final int BROWSER_PROMPT_ON = 1;

	private int majorVersion = 0;
	private int minorVersion = 0;
	private boolean isInitialized = false;
	private LanguageManager lmanager;

	private boolean webPromptEnabled;
	private boolean webPromptDefaultOn;
	private boolean showScannerTarget;
	private boolean manualSearchEnabled;
	private boolean liveFeedEnabled;
	private boolean createCodeEnabled;
	private boolean printCodeEnabled;
	private boolean hubItemTextCaps;
	private boolean toolbarMessagesButtonEnabled;
	private boolean toolbarMessagesBadgeEnabled;
	private boolean isProductSearchEnabled;
	private boolean isFacebookLinkScanHistoryEnabled;
	private boolean isMstagScannerEnabled;
	private String mstagScannerSdkKey;
	private boolean couponWalletEnabled;

	private String couponWalletUrl;

    /**
     * These are the values accepted for conf_ad_enabled. adValue holds one of them, and any other
     * input maps to ADS_DISABLE.
     */
    public static  final int ADS_DISABLE = 0;
    public static  final int ADS_ENABLED_MILLENIAL = 1;
    public static final int ADS_ENABLED_AMOBEE = 2;
    private int adValue;

	private String[] disableQustodianInboxForCarriers;
	private int historyLimit;

    public SLBuildConfigManager(Context context) {
        lmanager = new LanguageManager(context);

		if (isInitialized) {
            return;
        }

        // -1 = disable, 0 = OFF, 1 = ON
        int browserPromptConfig;
        try {
            // A non-numeric value and an out-of-range number such as 2 both end as
            // BROWSER_PROMPT_DISABLE, so the checks below only ever see -1, 0 or 1.
            browserPromptConfig = Integer.parseInt(context.getResources().getString(R.string.conf_weburl_prompt));
            if (browserPromptConfig != BROWSER_PROMPT_ON && browserPromptConfig != BROWSER_PROMPT_OFF) {
                browserPromptConfig = BROWSER_PROMPT_DISABLE;
            }
        } catch (Exception e) {
            LOGGER.error("error detecting browser prompt config settings", e);
            browserPromptConfig = BROWSER_PROMPT_DISABLE;
        }

        // Disable turns the prompt off entirely. Otherwise the prompt is enabled and its default
        // follows the value, so 0 gives enabled with the default off.
        if (BROWSER_PROMPT_DISABLE == browserPromptConfig) {
            webPromptEnabled = false;
            webPromptDefaultOn = false;
        } else {
            webPromptEnabled = true;
            webPromptDefaultOn = (BROWSER_PROMPT_ON == browserPromptConfig) ? true : false;
        }

        showScannerTarget = (lmanager.isStringSetTrue(R.string.conf_scanner_target_enabled)) ? true : false;
        manualSearchEnabled = (lmanager.isStringSetTrue(R.string.conf_search_enabled)) ? true : false;
        liveFeedEnabled = (lmanager.isStringSetTrue(R.string.conf_livefeed_enabled)) ? true : false;
        createCodeEnabled = (lmanager.isStringSetTrue(R.string.conf_createcode_enabled)) ? true : false;
        printCodeEnabled = (lmanager.isStringSetTrue(R.string.conf_print_code_enabled)) ? true : false;
        hubItemTextCaps = (lmanager.isStringSetTrue(R.string.conf_hubitem_text_caps)) ? true : false;
        // The empty default makes parseListOfDisabledCarriers return an empty array rather than
        // null.
        disableQustodianInboxForCarriers = parseListOfDisabledCarriers(lmanager.getString(R.string.conf_disable_inbox_for_carriers, ""));
        toolbarMessagesButtonEnabled = false;
        toolbarMessagesBadgeEnabled = false;
        isProductSearchEnabled = (lmanager.isStringSetTrue(R.string.conf_product_search_enabled)) ? true : false;

        // 30 is both the default passed to getString and the value kept if parsing fails, so a
        // value of "abc" logs an error and leaves 30.
        historyLimit = 30;
        try {
            historyLimit = Integer.parseInt(lmanager.getString(R.string.conf_history_limit, String.valueOf(historyLimit)));
        } catch (Exception e) {
            LOGGER.error("error parsing history limit config value from the build properties, defaulting to " + historyLimit, e);
        }

        isFacebookLinkScanHistoryEnabled = (lmanager.isStringSetTrue(R.string.conf_use_facebook_history_backup)) ? true : false;
        isMstagScannerEnabled = (lmanager.isStringSetTrue(R.string.conf_mstag_scanner_enabled)) ? true : false;
        mstagScannerSdkKey = lmanager.getString(R.string.conf_mstag_scanner_sdk_key, "");
        // parse version
        String ver = lmanager.getString(R.string.conf_version, "0.0");
        // The string is split on a literal dot, so "4.12" gives 4 and 12, and "5" gives 5 and 0.
        // With "3.b" the major value 3 is kept and the minor stays 0, because the exception comes
        // after the first assignment.
        String verTokens[] = ver.split("\\.");
        try {
            majorVersion = Integer.parseInt(verTokens[0]);
            minorVersion = verTokens.length > 1 ? Integer.parseInt(verTokens[1]) : 0;
        } catch (Exception e) {
            LOGGER.warn("Invalid version : " + ver);
        }

        // The text "-1" means there is no wallet, and in that case couponWalletUrl stays null.
        String cwUrl = lmanager.getString(R.string.conf_app_wallet_url, "-1");
        if ("-1".equalsIgnoreCase(cwUrl)) {
            couponWalletEnabled = false;
        } else {
            couponWalletEnabled = true;
            couponWalletUrl = cwUrl;
        }

        try {
            // If the resource is not a number, the catch leaves adValue at its initial 0, which
            // equals ADS_DISABLE.
            int adValueFromResource = Integer.parseInt(context.getResources().getString(R.string.conf_ad_enabled));

            switch (adValueFromResource){
                case ADS_DISABLE:
                    adValue = ADS_DISABLE;
                    break;
                case ADS_ENABLED_MILLENIAL:
                    adValue = ADS_ENABLED_MILLENIAL;
                    break;
                case ADS_ENABLED_AMOBEE:
                    adValue = ADS_ENABLED_AMOBEE;
                    break;
                default:
                    adValue = ADS_DISABLE;
            }
        } catch (Exception e) {
            LOGGER.error("error setting up advertising build config", e);
        }

        isInitialized = true;
    }

    /**
     * Trims the input only to test it for emptiness, then splits the untrimmed input on commas and
     * trims each piece, so " a , b " gives ["a", "b"]. "a,,b" keeps an empty middle entry, and a
     * trailing comma as in "a,b," adds nothing because String.split drops trailing empty strings.
     * A blank input returns a zero-length array. The argument must be non-null, since trim runs
     * before the emptiness check.
     */
    public static String[] parseListOfDisabledCarriers(String cfgString) {
        String cleanedCfgString = cfgString.trim();

        String[] disabledCarriers = new String[0];

        if (!StringUtil.isNullOrEmpty(cleanedCfgString)) {
            try {
                disabledCarriers = cfgString.split(",");
                for (int i = 0; i < disabledCarriers.length; i++) {
                    disabledCarriers[i] = disabledCarriers[i].trim();
                }
            } catch (Exception e) {
                LOGGER.error("error parsing list of inbox disabled carriers from the build properties!");
            }

        }
        return disabledCarriers;
    }

	/**
	 * Leaves every field at its Java default: flags are false, numbers are 0 (so adValue is
	 * ADS_DISABLE), and the strings and the carrier array are null.
	 */
	public SLBuildConfigManager() {

	}

	public boolean isWebPromptEnabled() {
		return webPromptEnabled;
	}

	public boolean isWebPromptDefaultOn() {
		return webPromptDefaultOn;
	}

	public boolean isShowScannerTarget() {
		return showScannerTarget;
	}

	public boolean isManualSearchEnabled() {
		return manualSearchEnabled;
	}

	public boolean isLiveFeedEnabled() {
		return liveFeedEnabled;
	}

	public boolean isCreateCodeEnabled() {
		return createCodeEnabled;
	}

	public boolean isHubItemTextCaps() {
		return hubItemTextCaps;
	}

	public boolean isProductSearchEnabled() {
		return isProductSearchEnabled;
	}

	public boolean isPrintCodeEnabled() {
		// The version is checked on every call, so below version 8 the configured flag is ignored
		// and false is returned.
		if (AndroidVersionHelper.getAndroidVesion() < 8) {
			return false;
		}
		return printCodeEnabled;
	}

    public  int getAdValue() {
        return adValue;
    }


	public boolean isCouponWalletEnabled() {
		return couponWalletEnabled;
	}

	public String getCouponWalletUrl() {
		return couponWalletUrl;
	}

	public boolean isFacebookLinkScanHistoryEnabled() {
		return isFacebookLinkScanHistoryEnabled;
	}

	public boolean isMstagScannerEnabled() {
		return isMstagScannerEnabled;
	}

	public String mstagScannerSdkKey() {
		return mstagScannerSdkKey;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getHistoryLimit() {
		return historyLimit;
	}

	/**
	 * Returns the stored array itself, so a change made by one caller is seen by every later
	 * caller.
	 */
	public String[] getListOfCarriersWithDisabledInbox() {
		return disableQustodianInboxForCarriers;
	}
}
