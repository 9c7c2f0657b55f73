package com.MeltaRa.language;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

import javax.inject.Inject;

/**
 * Reads the app's texts and "true"/"false" build switches from the string resources.
 */
public class LanguageManager {

	private final Context mContext;

	@Inject
	public LanguageManager(Context context) {
		mContext = context;
	}

	/** True when the string resource holds "true" in any letter case. */
	public static boolean isStringSetTrue(Context context, int resId) {
		try {
			return "true".equalsIgnoreCase(context.getResources().getString(resId).trim());
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	public boolean isStringSetTrue(int resId) {
		return isStringSetTrue(mContext, resId);
	}

	/** The string resource, or the given default when it is missing or empty. */
	public String getString(int resId, String defaultValue) {
		try {
			String value = mContext.getResources().getString(resId);
			if (value != null && value.length() > 0) {
				return value;
			}
		} catch (Resources.NotFoundException e) {
		}
		return defaultValue;
	}

	/** The string resource with each occurrence of token replaced by value. */
	public String removeToken(int resId, String token, String value) {
		String text = getString(resId, "");
		return text.replace(token, value == null ? "" : value);
	}

	/** The current language as language_COUNTRY (e.g. "en_US"). */
	public String getLanguage() {
		Locale locale = mContext.getResources().getConfiguration().locale;
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String country = locale.getCountry();
		return country.length() > 0 ? locale.getLanguage() + "_" + country : locale.getLanguage();
	}
}
