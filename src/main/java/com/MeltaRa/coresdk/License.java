/*
 * Mutable holder for the values of one license, each stored and read back through a getter and
 * setter pair that does no checking or conversion. Static constants beside it give a public key
 * modulus and exponent as text and a built-in XML license envelope whose elements match the
 * fields. Nothing in the class parses that XML or fills fields from it, so a caller must read the
 * envelope and call the setters itself.
 */
package com.MeltaRa.coresdk;

import java.util.Date;

public class License {
    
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
	 * Returns false until setActivitated(true) is called, because a new instance starts with the
	 * boolean default.
	 */
	public boolean isActivitated() {
		return mActivated;
	}
	public void setActivitated(boolean activated) {
		mActivated = activated;
	}
	
	/**
	 * Returns the stored Date reference itself, so a caller that changes it changes this license;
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
	 * Kept as text rather than a boolean, so callers must compare strings such as the false value
	 * in the default envelope.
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
	 * Exponent that goes with the modulus above; both are text and must be converted by the caller
	 * before use.
	 */
	public final static String SB_CODE_PUBLICKEY_EXP = "3";
	
	private static final String def_lic = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><envelope><license_id>YOUR_LICENSE_ID</license_id><sdk_id>YOUR_SDK_ID</sdk_id><activated>true</activated><expiry_date>20701231</expiry_date><sb_resolution_url>http://fr.barcodes.example/resolver/barcoderesolver</sb_resolution_url><signature>YOUR_LICENSE_SIGNATURE</signature><raw_data_flag>false</raw_data_flag></envelope>";
    	
	
	/**
	 * Returns the built-in envelope unchanged; its signature element is plain text and nothing
	 * here verifies it.
	 */
	public static String getDefaultLicense(){
		return def_lic;
	}
}
