package com.MeltaRa.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import javax.inject.Inject;

/**
 * The user's e-mail address (from the device accounts) and phone number.
 */
public class SLAccountManager {

	private static final String KEY_EMAIL = "sl_account_email";

	private final Context mContext;
	private final SharedPreferences mPreferences;

	@Inject
	public SLAccountManager(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Stores the first e-mail-like account name on the device, when the accounts can be read. */
	public void storeEmailAccounts() {
		try {
			for (Account account : AccountManager.get(mContext).getAccounts()) {
				if (account.name != null && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					mPreferences.edit().putString(KEY_EMAIL, account.name).apply();
					return;
				}
			}
		} catch (SecurityException e) {
			// no permission to read the accounts: nothing stored
		}
	}

	/** The stored e-mail address, or null. */
	public String getEmailAddress() {
		return mPreferences.getString(KEY_EMAIL, null);
	}

	/** The device's phone number, or null when unknown or not allowed. */
	public String getPhoneNumber() {
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm == null ? null : tm.getLine1Number();
			return number == null || number.length() == 0 ? null : number;
		} catch (SecurityException e) {
			return null;
		}
	}
}
