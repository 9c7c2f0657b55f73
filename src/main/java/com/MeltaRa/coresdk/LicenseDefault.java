/*
 * Mutable holder with the same fields, accessors and key constants as License, but a separate
 * class with no shared type, so values pass between the two only by copying through the setters.
 * Its built-in XML envelope differs from the one in License: the signature element is empty and
 * comes after raw_data_flag, and the expiry_date text has a different form. Nothing here parses
 * the envelope or fills fields from it.
 */
package com.MeltaRa.coresdk;

import java.util.Date;

public class LicenseDefault {
    
    // License ID
    private String mLic_id;
    
    // SDK ID
    private String mSdk_id;
    
    // Is the SDK activated
    private boolean mActivated;
    
    // Expiration date for the serial number
    private Date mExpirydate;
    
    // Resolver Url for ScanBuy
    private String mSBResolvUrl;
    
    // crypto signature
    private String mSigNature;

    // rawData flag in xml
    private String mRawDataFlag;    
    
	public String getLicId() {
		return mLic_id;
	}
	public void setLicId(String licid) {
		mLic_id = licid;
	}

	public String getSDKId() {
		return mSdk_id;
	}
	public void setSDKId(String sdkid) {
		mSdk_id = sdkid;
	}

	/**
	 * False on a new instance until setActivitated(true) is called.
	 */
	public boolean isActivitated() {
		return mActivated;
	}
	public void setActivitated(boolean activated) {
		mActivated = activated;
	}
	
	/**
	 * Returns the stored Date reference, not a copy, so changes made by the caller show up here;
	 * null until set.
	 */
	public Date getExpirationDate() {
		return mExpirydate;
	}
	public void setExpirationDate(Date expdate) {
		mExpirydate = expdate;
	}
	
	public String getResolverURL_SB() {
		return mSBResolvUrl;
	}
	public void setResolverURL_SB(String sbwebsvcurl) {
		mSBResolvUrl = sbwebsvcurl;
	}
	
	public String getDigitalSignature() {
		return mSigNature;
	}
	public void setDigitalSignature(String sig) {
		mSigNature = sig;
	}
	
	/**
	 * Text, not a boolean, so callers compare strings themselves.
	 */
	public String getRawDataFlag() {
		return mRawDataFlag;
	}
	public void setRawDataFlag(String flag) {
		mRawDataFlag = flag;
	}
	
	
	// ScanBuy public key
	public final static String SB_CODE_PUBLICKEY_MOD = "bb3c85c9dfcad773";
	/**
	 * Exponent for the modulus above, stored as text for the caller to convert.
	 */
	public final static String SB_CODE_PUBLICKEY_EXP = "3";
	
	private static final String def_lic = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><envelope><license_id>YOUR_DEFAULT_LICENSE_ID</license_id><sdk_id>YOUR_DEFAULT_SDK_ID</sdk_id><activated>true</activated><expiry_date>32535129600000</expiry_date><sb_resolution_url>http://barcodes.example/resolver/barcoderesolver</sb_resolution_url><raw_data_flag>false</raw_data_flag><signature/></envelope>";
    	
	
	/**
	 * Returns the fixed envelope as is; because its signature element is empty, any code that
	 * requires a signature from it gets no value to check.
	 */
	public static String getDefaultLicense(){
		return def_lic;
	}
}
