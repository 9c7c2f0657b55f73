/*
 * Central singleton of the SDK. On construction it resolves the app package name, restores or
 * prepares a persistent user id, and loads a license from the app's files directory, falling back
 * to the default license string from License. It then precomputes resolver URL prefixes from the
 * license and string resources. Most public methods build request URLs by concatenating license
 * ids, the user id, language and location accuracy parameters onto those prefixes. Activation is
 * asynchronous: actvateLicense registers this object with the NetworkModule, and receiveResponse
 * parses the reply, swaps in the license and its XML document, writes it to disk and reports
 * status codes to the SDKListener.
 */
package com.MeltaRa.coresdk;

import android.content.Context;
import android.content.res.Resources;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.R;
import com.MeltaRa.device.SLDeviceInfo;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.language.XMLHelper;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.network.NetworkModule;
import com.MeltaRa.network.NetworkModuleListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SDKManager implements NetworkModuleListener
{

	/**
	 * Created lazily by getInstance and null until then; an object built directly with the public
	 * constructor is not stored here.
	 */
	private static SDKManager mInstance;
	private final Context mContext;

	/**
	 * Current license. It is set by loadLicense at construction and replaced by updateLicense
	 * after a successful activation, and its resolver URL and ids feed the URL builders below.
	 */
	private License mLicense;
	private NetworkModule mNetWorkModule;
	private SDKListener mSDKListener;
	private String mUserID;
	private String mPackageName_sdk;

	public SLLocationManager slLocationManager;
	/**
	 * Static and public, so one value is shared by all instances and any caller can change what is
	 * sent as locationSetting in every location-bearing URL built afterwards.
	 */
	public static String locationSetting = "fground";

	public static final String SCAN_SOURCE_PENDING = "pending";

	public void setSlLocationManager( SLLocationManager slLocationManager )
	{
		this.slLocationManager = slLocationManager;
	}

	public SLLocationManager getSlLocationManager()
	{
		return slLocationManager;
	}

	public SLDeviceInfo getDeviceInfo()
	{
		return mDeviceInfo;
	}

	public String getAppId()
	{
		return mAppid;
	}

	public String getPackageName()
	{
		return mPackageName_sdk;
	}

	/**
	 * Read once from AppIdHelper in the constructor.
	 */
	private String mAppid;
	private LanguageManager mLanguageManager;
	private SLBuildConfigManager mBuildConfigManager;
	private SLDeviceInfo mDeviceInfo;

	/**
	 * Set only when no user id was stored on disk and the class named by UserIdGeneratorHelper
	 * loads and initializes; otherwise null, and getRandomUserId uses its local fallback.
	 */
	private IUserIdGenerator userIdGenerator;

	// ScanBoutique
	private String mSBResolverURLRoot;
	/**
	 * Resolver root plus the licenseid, sdkid, userid and appid parameters, fixed at construction;
	 * the barcode and history URLs append '&'-prefixed parameters to it.
	 */
	private String mSBResolverURLBase;
	private String mSBContentShareURLBase;
	private String mSBCouponWalletURLBase;
	private String mSBMobileUserApiURLBase;
	private String mSBProductSearchURLBase;

	// Lic
	private static final String XML_TAG_LIC_ID = "license_id";
	private static final String XML_TAG_LIC_SDKID = "sdk_id";
	private static final String XML_TAG_LIC_ACTIVATED = "activated";
	private static final String XML_TAG_LIC_EXPIRYDATE = "expiry_date";
	private static final String XML_TAG_LIC_SB_RESURL = "sb_resolution_url";
	private static final String XML_TAG_RAW_DATA_FLAG = "raw_data_flag";
	private static final String XML_TAG_ENVELOPE = "envelope";
	private static final String XML_TAG_SIGNATURE = "signature";
	/**
	 * Names of the saved license XML and the persisted user id, both kept under
	 * /data/data/<package>/files/.
	 */
	private static final String LICENSE_FILE = "lic.dat2";
	private static final String USEID_FILE = "tempuid";
	private static final String KEY_BOOLEAN_TRUE = "true";

	private static Logger LOGGER = LoggerFactory
			.getLogger( SDKManager.class );

	// Document of the most recently parsed license
	private Document mTmpXmlDoc;

	// To save to local
	private Document mXmlDoc;

	/**
	 * Order matters: the helper objects and location manager must exist first, the package name
	 * must be known before the user id and license files are located, and the license must be
	 * loaded before the resolver prefixes are derived from it.
	 */
	public SDKManager( Context context )
	{
		mContext = context;

		initObjects( mContext );

		setSlLocationManager( SLLocationManager.getInstance( context ) );
		mLicense = new License();
		mPackageName_sdk = "";
		try
		{
			mPackageName_sdk = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0 ).packageName;
		}
		catch ( Exception ex )
		{
			// A failed package lookup, like an empty name checked below, falls back to this fixed
			// package name, which then decides the file paths.
			mPackageName_sdk = "com.MeltaRa";
		}

		if ( mPackageName_sdk.length() == 0 )
		{
			mPackageName_sdk = "com.MeltaRa";
		}

		// get an generated userId first
		readUserIDFromFile();

		// The generator is only loaded when no stored id exists; the id itself is created and
		// saved later, on the first getUserId call.
		if ( (mUserID == null) || (mUserID.length() < 1) )
		{
			// try to load real user Id generator
			try
			{
				// Reflective load by class name; any failure (class absent, wrong type, failing
				// init) leaves the generator null instead of aborting construction.
				Class userIdGeneratorClass = Class
						.forName( UserIdGeneratorHelper.getClassname() );
				userIdGenerator = (IUserIdGenerator) userIdGeneratorClass
						.newInstance();
				userIdGenerator.init( context );
			}
			catch ( Exception noAttUserIdGenerator )
			{
				userIdGenerator = null;
			}
		}

		loadLicense();

		mAppid = AppIdHelper.getAppID();

		// ///////////////////
		// prepare SB URLs
		// ///////////////////
		mSBResolverURLRoot = mLicense.getResolverURL_SB().toLowerCase().trim()
				+ "?";
		mSBResolverURLBase = mSBResolverURLRoot + "licenseid="
				+ mLicense.getLicId()
				+ "&sdkid="
				+ mLicense.getSDKId()
				+ "&userid=" + getUserId() + "&appid=" + mAppid;

		// These bases, like the resolver prefixes above, are computed once and are not recomputed
		// when activation later replaces the license.
		mSBContentShareURLBase = context.getResources().getString(
				R.string.conf_app_contentshare_url );
		mSBCouponWalletURLBase = context.getResources().getString(
				R.string.conf_app_wallet_url );
		mSBMobileUserApiURLBase = context.getResources().getString(
				R.string.conf_app_mobileuserapi_url );
		mSBProductSearchURLBase = context.getResources().getString(
				R.string.conf_app_product_search_url );

	}

	/**
	 * Creates the helpers that the URL builders read language, history limit and device data from.
	 */
	private void initObjects( Context context )
	{
		mLanguageManager = new LanguageManager( context );
		mNetWorkModule = new NetworkModule( context );
		mBuildConfigManager = new SLBuildConfigManager( context );
		mDeviceInfo = new SLDeviceInfo( context );
	}

	/*
	 * API method
	 */
	public synchronized static SDKManager getInstance( Context context )
	{
		// Synchronized, so concurrent first calls create a single instance; the context passed on
		// later calls is ignored.
		if ( mInstance == null )
		{
			mInstance = new SDKManager( context );
		}
		return mInstance;
	}

	/**
	 * Unsynchronized read that returns null until getInstance has run.
	 */
	public static SDKManager getExistingInstance()
	{
		return mInstance;
	}

	public boolean isActivated()
	{
		// True only when the activated flag is set and checkLicExpiryDate reports the license not
		// expired.
		boolean activated = mLicense.isActivitated();

		boolean expired = !checkLicExpiryDate( mLicense );

		return ( activated && ( !expired ) );
	}

	/*
	 * Note: always returns true; the signature is not verified.
	 */
	private boolean checkLicSignature( License lic )
	{
		boolean isOK = true;
		return isOK;
	}

	/*
	 * A license without an expiry date (or with 0) never expires; otherwise
	 * it is valid while the expiry date is after the current date.
	 */
	private boolean checkLicExpiryDate( License lic )
	{
		// The comparison is strict, so an expiry equal to the current millisecond counts as
		// expired; e.g. expiry 5000 at time 4999 is valid, at 5000 it is not.
		Date expiryDate = lic.getExpirationDate();

		if ( expiryDate == null || expiryDate.getTime() == 0 )
		{
			return true;
		}

		Date current = new Date( System.currentTimeMillis() );

		return ( expiryDate.getTime() > current.getTime() );
	}

	// 1. save lic to file
	private void saveLicToFile( String appPackageName )
	{
		// What gets written is the XML held in mXmlDoc, not a serialization of mLicense.
		if ( mLicense != null )
		{
			this.saveLicXmlToDat( appPackageName );
		}
	}

	// 2. save xml from network to variable
	// 3. save lic to file
	public void actvateLicense( SDKListener listener )
	{
		// The listener is kept for the asynchronous reply: status 2 is reported before the request
		// goes out, then 0 or 1 from receiveResponse.
		mSDKListener = listener;

		String actvateURL = getActivationUrl();
		// Registering before sendRequest lets the reply reach receiveResponse, which unregisters
		// this object when done.
		mNetWorkModule.setListener( this );
		if ( mSDKListener != null )
			mSDKListener.licenseAcvationUpdate( 2,
					"activate request sent!" );
		mNetWorkModule.sendRequest( actvateURL );
	}

	@Override
	public void receiveResponse( InputStream is, Exception ex, int respCode )
	{

		// Only code -1 together with an exception counts as a network failure; anything else is
		// treated as a response body, so a null stream also ends in status 1 through
		// updateLicense.
		if ( ( respCode == -1 ) && ( ex != null ) )
		{// 本地报错，直接按失败处理
			updateSDKListnerStatus( 1,
					"activate fail due to network error, try later!" );
		}
		else
		{
			// updateLicense swaps in and saves the new license only when it parses and passes the
			// signature and expiry checks.
			boolean isSucc = updateLicense( is );
			if ( isSucc == false )
			{
				updateSDKListnerStatus( 1,
						"activate fail! not a validate licenese received!" );
			}
			else
			{
				updateSDKListnerStatus( 0,
						"Done!,lic has been successfully updated!" );
			}
		}

		// done
		mNetWorkModule.unregListener( this );
	}

	/************************************************************
	 * getUrls: 1) ScanBoutique redirection
	 * 
	 * return: ready to append URL parameters...
	 ***********************************************************/
	public String getResolverUrlSB()
	{
		// Built fresh on each call with current location accuracy, provider and locationSetting,
		// and without the appid that the constructor's base carries.
		String locationDataParams = getLocationAccuracy();

		// check location method
		String locationMethod = slLocationManager.getAvailableProvider();

		String resolverUrl = mLicense.getResolverURL_SB().toLowerCase().trim()
				+ "?" + "licenseid=" + mLicense.getLicId() + "&sdkid="
				+ mLicense.getSDKId() + "&userid=" + getUserId() + "&"
				+ locationDataParams + "&locationMethod=" + locationMethod
				+ "&locationSetting=" + locationSetting;

		return resolverUrl;
	}

	// /////////////////////////////////////
	// Section for new resolver starts..
	// /////////////////////////////////////
	public String getResolverUrlSBAsHttps()
	{
		String resolverUrl = this.getResolverUrlSB();

		if ( resolverUrl.startsWith( "http://" ) )
		{
			resolverUrl = resolverUrl.replaceFirst( "http", "https" );
		}

		return resolverUrl;

	}

	public String getSBResolverURLNoPara()
	{
		// Resolver root ending in '?', with no parameters.
		return mSBResolverURLRoot;
	}

	public String getSBResolverURLBasePara()
	{
		return mSBResolverURLBase;
	}

	// /////////////////////////////////////
	// Section for new resolver ends..
	// /////////////////////////////////////

	public String getMobileUserApiBaseUrl()
	{
		return mSBMobileUserApiURLBase;
	}

	public String getMobileUserApiRegisterUrl()
	{
		String locationDataParams = getLocationAccuracy();

		// check location method
		String locationMethod = slLocationManager.getAvailableProvider();

		String googleAdId = mDeviceInfo.getGoogleAdvertisingId();
		// A missing advertising id is sent as an empty adId value.
		if ( googleAdId == null )
		{
			googleAdId = "";
		}
		// Reads mUserID directly; the constructor's getUserId call has already filled it.
		String registerUrl = getMobileUserApiBaseUrl() + "register/" + mUserID
				+ "?" + "adId=" + googleAdId + "&" + locationDataParams
				+ "&locationMethod=" + locationMethod + "&locationSetting="
				+ locationSetting;

		return registerUrl;
	}

	/************************************************************
	 * getUrls: 1) ScanBoutique resolving a barocde
	 * 
	 * return: ready to append URL parameters...
	 ***********************************************************/
	public String getBarcodeResolverUrl( String barcode, String barcodeType,
			SLLocationManager slLocationManager, String source )
	{
		// Starts from the precomputed base with license, user and app ids. The slLocationManager
		// argument only supplies the appended location string, while provider and accuracy come
		// from this object's own location manager.
		String sb_barcoderesolver_url = mSBResolverURLBase;

		String locationDataParams = getLocationAccuracy();

		// check location method
		String locationMethod = this.slLocationManager.getAvailableProvider();

		if ( source != null )
		{
			sb_barcoderesolver_url = sb_barcoderesolver_url + "&source="
					+ source;
		}

		String loc = "";
		// A null argument omits the location string; otherwise it is appended as-is straight after
		// the language value.
		if ( slLocationManager != null )
		{
			loc = slLocationManager.getCurrentLocationString();
		}

		// Only the barcode is URL-encoded, using the single-argument platform-default encoder;
		// source and barcodeType are appended raw.
		sb_barcoderesolver_url = sb_barcoderesolver_url + "&barcode="
				+ URLEncoder.encode( barcode ) + "&btype=" + barcodeType
				+ "&language=" + mLanguageManager.getLanguage() + loc + "&"
				+ locationDataParams + "&locationMethod=" + locationMethod
				+ "&locationSetting=" + locationSetting;

		return sb_barcoderesolver_url;
	}

	public String getBarcodeResolverUrl( String barcode, String barcodeType,
			SLLocationManager slLocationManager, String source,
			String rawCountry )
	{

		// Delegates, then adds rawcountry encoded as UTF-8; null becomes an empty value, and if
		// encoding throws the unencoded value is appended.
		String resolverUrl = getBarcodeResolverUrl( barcode, barcodeType,
				slLocationManager, source );

		if ( rawCountry == null )
		{
			rawCountry = "";
		}

		try
		{
			rawCountry = URLEncoder.encode( rawCountry, "UTF-8" );
		}
		catch ( UnsupportedEncodingException e )
		{
			LOGGER.error( "url encoding error in the SDKManager", e );
		}

		resolverUrl += "&rawcountry=" + rawCountry;

		return resolverUrl;

	}

	/************************************************************
	 * getUrls: 1) ALL Info URL
	 * 
	 * return: ready to append URL parameters...
	 ***********************************************************/

	public String getProductUrl( String barcode )
	{
		// A new SLDeviceInfo is created to read locale, carrier and device fields from its info
		// table instead of reusing mDeviceInfo.
		HashMap infoTable = (HashMap) new SLDeviceInfo(
				mContext ).getInfoTable();
		Resources resources = mContext.getResources();
		String baseUrl = resources.getString( R.string.conf_all_info_url );
		String appid = getAppId();
		String country = (String) infoTable.get( "sl_system_locale_country" );
		String language = ( (String) infoTable
				.get( "sl_system_locale_language" ) ) + "_" + country;
		String carrier = (String) infoTable.get( "sl_current_carrier_name" );
		String loc = SLLocationManager.getInstance( mContext )
				.getCurrentLocationString();
		String deviceType = "android" + ";"
				+ (String) infoTable.get( "sl_model" ) + ";"
				+ (String) infoTable.get( "sl_os_version" );
		// deviceid carries the encoded carrier name, or an empty value when no carrier is known.
		String deviceID = carrier != null ? URLEncoder.encode( carrier ) : "";
		String btype = URLEncoder.encode( "[E0" );
		String cchid = resources.getString( R.string.conf_cch_id );
		String brandid = resources.getString( R.string.conf_brand_id );
		// One timestamp feeds both transid and _tyt, so they match; e.g. 12345 gives
		// transid=1_12345 and _tyt=12345.
		String temp = Long.toString( System.currentTimeMillis() );
		String transid = "1_" + temp;
		String salinetransid = "1S" + temp;
		// The user id is read through the static singleton, not this object, so getInstance must
		// have run first.
		String userid = URLEncoder.encode( getExistingInstance()
				.getUserId() );

		String locationDataParams = getLocationAccuracy();

		// check location method
		String locationMethod = slLocationManager.getAvailableProvider();

		// Spaces are stripped from devicetype, lotame_mobileUser_id is always empty, and the
		// location string is inserted just before enableStoreInfo.
		return baseUrl
				+ barcode + "?"
				+ "btype=" + btype + "&appid=" + appid + "&language="
				+ language + "&brandid="
				+ brandid + "&rawcountry=" + country + "&cchid=" + cchid
				+ "&inside=" + KEY_BOOLEAN_TRUE + "&deviceid=" + deviceID
				+ "&transid=" + transid
				+ "&devicetype=" + deviceType.replace( " ", "" )
				+ "&lotame_mobileUser_id="
				+ "" + "&_tyt=" + temp
				+ "&" + locationDataParams + "&locationMethod=" + locationMethod
				+ "&locationSetting=" + locationSetting + "&userId=" + userid
				+ loc + "&enableStoreInfo=true";
	}

	public String getHistListUrl()
	{
		String locationDataParams = getLocationAccuracy();

		// check location method
		String locationMethod = slLocationManager.getAvailableProvider();

		// The history page size comes from the build config; the backup uid may be appended
		// afterwards.
		String url = mSBResolverURLBase + "&action=history" + "&language="
				+ mLanguageManager.getLanguage() + "&pagesize="
				+ mBuildConfigManager.getHistoryLimit() + "&"
				+ locationDataParams + "&locationMethod=" + locationMethod
				+ "&locationSetting=" + locationSetting;

		url = this.appendBackupScansUIDIfNeeded( url );
		return url;
	}

	private String appendBackupScansUIDIfNeeded( String url )
	{

		// Backups the scans
		if ( SLPreferenceManager.getInstance( mContext )
				.getBackupScansFlag() )
		{
			// Reached only when the backup flag is on: the stored token goes out unencoded as uid,
			// and a missing or empty token is sent as 'NOT_FOUND'. With the flag off the URL is
			// returned unchanged.
			String faceBookToken = SLPreferenceManager.getInstance( mContext )
					.getFaceBookToken();

			if ( ( faceBookToken != null ) && ( faceBookToken.length() > 0 ) )
			{
				url = url + "&uid=" + faceBookToken;
			}
			else
			{
				url = url + "&uid=NOT_FOUND";
			}
		}
		// Does NOT back up the scans

		return url;
	}

	public String getActivationUrl()
	{
		// Appends licenseid, sdkid, userid and action=activate to the full lowercased, trimmed
		// output of getResolverUrlSB.
		String url = this.getResolverUrlSB().toLowerCase().trim() + "?"
				+ "licenseid=" + mLicense.getLicId() + "&sdkid="
				+ mLicense.getSDKId() + "&userid=" + getUserId()
				+ "&action=activate";
		return url;
	}

	public String getCouponWalletUrl( SLLocationManager slLocationManager )
	{
		String couponwallet_url = mSBCouponWalletURLBase;

		// A '?' is added only when the configured base has no query part; the app id is read again
		// from AppIdHelper instead of mAppid.
		if ( couponwallet_url.indexOf( "?" ) == -1 )
		{
			couponwallet_url += "?";
		}

		String loc = "";
		if ( slLocationManager != null )
		{
			loc = slLocationManager.getCurrentLocationString();
		}

		couponwallet_url = couponwallet_url + "licenseid="
				+ mLicense.getLicId() + "&sdkid=" + mLicense.getSDKId()
				+ "&userid=" + getUserId() + "&appid=" + AppIdHelper.getAppID()
				+ "&language=" + mLanguageManager.getLanguage() + loc;

		return couponwallet_url;
	}

	/**
	 * Constructs the Product Search URL given a keyword.
	 * 
	 * @param keyword
	 *            the product to search.
	 * @param limit
	 *            the limit on the number of results to return.
	 * @return the product search url.
	 * @throws UnsupportedEncodingException
	 *             unsupported encoding.
	 */
	public String getProductSearchUrl( String keyword, int limit )
			throws UnsupportedEncodingException
	{
		String locationDataParams = getLocationAccuracy();

		// check location method
		String locationMethod = slLocationManager.getAvailableProvider();

		// The keyword follows the trimmed base directly as a path segment, form-encoded so spaces
		// become '+'; 'UTF8' is accepted by Java as a UTF-8 alias. clientId carries the user id
		// and deviceId the Android id.
		StringBuilder productSearchUrlBuilder = new StringBuilder( mSBProductSearchURLBase.trim() );
		productSearchUrlBuilder.append( URLEncoder.encode( keyword, "UTF8" ) );
		productSearchUrlBuilder.append( "?limit=" );
		productSearchUrlBuilder.append( limit );
		productSearchUrlBuilder.append( "&clientId=" );
		productSearchUrlBuilder.append( getUserId() );
		productSearchUrlBuilder.append( "&deviceId=" );
		productSearchUrlBuilder.append( (String) mDeviceInfo.getInfoTable().get(
				"sl_android_id" ) );
		productSearchUrlBuilder.append( "&" );
		productSearchUrlBuilder.append( locationDataParams );
		productSearchUrlBuilder.append( "&locationMethod=" );
		productSearchUrlBuilder.append( locationMethod );
		productSearchUrlBuilder.append( "&locationSetting=" );
		productSearchUrlBuilder.append( locationSetting );
		return productSearchUrlBuilder.toString();
	}

	/**
	 * Returns the contentshare url that a user can paste into their tweet,
	 * Facebook post, email, etc. for "sharing" a barcode.
	 */

	public String getContentShareUrl( String barcode, String barcodeType )
	{
		// A null barcode yields null; a null barcodeType just omits btype.
		if ( barcode == null )
		{
			return null;
		}

		StringBuffer contentshareUrl = new StringBuffer( mSBContentShareURLBase );
		try
		{
			// check to see if we already have parameters...
			if ( contentshareUrl.indexOf( "?" ) == -1 )
			{
				contentshareUrl.append( "?" );
			}
			else
			{
				contentshareUrl.append( "&" );
			}

			contentshareUrl.append( "barcode="
					+ URLEncoder.encode( barcode, "UTF8" ) );

			if ( barcodeType != null )
			{
				contentshareUrl.append( "&btype="
						+ URLEncoder.encode( barcodeType, "UTF8" ) );
			}
		}
		catch ( UnsupportedEncodingException e )
		{
			LOGGER.error( "url encoding error in the SDKManager", e );
		}

		return contentshareUrl.toString();
	}

	/**
	 * Returns the cached id, or generates one, saves it to the file and caches it, so later calls
	 * return the same id.
	 */
	public String getUserId()
	{
		String user = "";
		if ( mUserID != null && mUserID.length() > 0 )
		{
			user = mUserID;
		}
		else
		{
			mUserID = getRandomUserId();
			saveUserIdToFile();
			user = mUserID;
		}

		return user;
	}

	/**
	 * Create a random User Id
	 * 
	 * @return the new User Id
	 */
	private String getRandomUserId()
	{
		String user;
		// Fallback format is 'A_', six random digits, then current milliseconds; e.g. digits
		// 0,3,7,1,9,2 at time 12345 give 'A_03719212345'.
		if ( userIdGenerator != null )
		{
			user = userIdGenerator.getNewUserId();
		}
		else
		{
			user = "A_";
			for ( int i = 0; i < 6; i++ )
			{
				// nextInt(10) already yields 0 to 9, so the modulo and the sign check leave the
				// digit unchanged.
				int tx = ( new Random().nextInt( 10 ) ) % 10;
				if ( tx < 0 )
				{
					tx = -tx;
				}
				user += String.valueOf( tx );
			}
			user += String.valueOf( ( new Date() ).getTime() );
		}

		return user;
	}

	private void readUserIDFromFile()
	{
		try
		{
			// Reads the whole file into a buffer sized by available(); any error, including a
			// missing file, leaves mUserID null, and an empty file gives an empty id, both
			// regenerated by getUserId.
			String filename = getUserIDFileName( mPackageName_sdk );
			File file = new File( filename );

			InputStream is = new FileInputStream( file );
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read( buffer );
			is.close();
			String uid;
			uid = new String( buffer, "UTF-8" );
			mUserID = uid;
		}
		catch ( Exception e )
		{
			mUserID = null;
		}

	}

	private void saveUserIdToFile()
	{
		try
		{
			// Create folder if not exist
			File dir = new File( getUserIDFolderName( mPackageName_sdk ) );
			if ( !dir.exists() )
			{
				dir.mkdir();
			}

			// Create a file and write the user id to it
			String filename = getUserIDFileName( mPackageName_sdk );
			File file = new File( filename );
			if ( file.exists() )
			{
				// The old file is deleted and recreated so the new id fully replaces its content.
				file.delete();
			}

			file.createNewFile();

			FileOutputStream os = new FileOutputStream( file );
			// Written with the platform default charset while readUserIDFromFile decodes UTF-8;
			// errors are only logged.
			os.write( mUserID.getBytes() );
			os.close();
		}
		catch ( Exception e )
		{
			LOGGER.error( "error saving user id file", e );
		}
	}

	private void loadLicense()
	{

		// A missing or unreadable file falls back to parsing the default license string; either
		// way mLicense is whatever parseLicXML returns, which is null on a parse failure.
		String licFileName = getLicFileName( mPackageName_sdk );
		File file = new File( licFileName );

		InputStream licIs;
		try
		{
			licIs = new FileInputStream( file );
		}
		catch ( Exception e )
		{
			licIs = null;
			LOGGER.info( "error opening input stream to read license file" );
		}

		if ( licIs == null )
		{
			mLicense = parseLicXML( License.getDefaultLicense() );
		}
		else
		{
			mLicense = parseLicXML( licIs );
		}
	}

	private boolean updateLicense( InputStream is )
	{
		// Only a license passing both checks replaces mLicense; mTmpXmlDoc is copied to mXmlDoc
		// before saving so the file receives this license's XML.
		boolean isValid = false;

		if ( is != null )
		{
			License license = parseLicXML( is );
			if ( checkLicSignature( license ) && checkLicExpiryDate( license ) )
			{
				mLicense = license; // license to parse, to local
				mXmlDoc = mTmpXmlDoc;
				isValid = true;
				saveLicToFile( mPackageName_sdk ); // save to local file
			}
		}
		return isValid;
	}

	private License parseLicXML( InputStream is )
	{
		// Fields are filled from the direct children of the first 'envelope' element; unknown tags
		// are ignored, and any exception (missing envelope, malformed XML) makes the method return
		// null.
		License res = new License();

		try
		{
			// parse XML from inputstream
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// If the parser does not support this feature, parsing continues with its default
			// settings.
			try
			{
				// reject DTDs so no external entities are resolved
				factory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true );
			}
			catch ( ParserConfigurationException unsupported )
			{
			}
			DocumentBuilder builder = factory.newDocumentBuilder();

			// Stored in a field rather than a local because updateLicense reads it right after
			// this call.
			mTmpXmlDoc = builder.parse( is );

			// retrieve data from XML
			NodeList list = mTmpXmlDoc.getElementsByTagName(
					XML_TAG_ENVELOPE ).item( 0 ).getChildNodes();

			for ( int i = 0; i < list.getLength(); i++ )
			{
				Node currNode = list.item( i );

				String ndLabel = currNode.getNodeName();

				String ndValue = getNodeValue( currNode );

				if ( XML_TAG_LIC_ID.equals( ndLabel ) )
				{
					res.setLicId( ndValue );
				}
				else if ( XML_TAG_LIC_SDKID.equals( ndLabel ) )
				{
					res.setSDKId( ndValue );
				}
				else if ( XML_TAG_LIC_ACTIVATED.equals( ndLabel ) )
				{
					// Case-insensitive match on 'true'; other text means not activated. A tag
					// without text yields a null value, which throws and fails the whole parse.
					res.setActivitated( ( KEY_BOOLEAN_TRUE.equals( ndValue
							.toLowerCase() ) ) ? true : false );
				}
				else if ( XML_TAG_LIC_EXPIRYDATE.equals( ndLabel ) )
				{
					// Expiry is read as decimal milliseconds, e.g. '5000' sets 5000 ms; an
					// unparsable value is ignored, leaving the expiry unset so the license never
					// expires.
					if ( ndValue.length() > 0 )
					{
						try
						{
							Date exdate = new Date();
							exdate.setTime( Long.parseLong( ndValue ) );

							res.setExpirationDate( exdate );
						}
						catch ( Exception e )
						{
						}
					}
				}
				else if ( XML_TAG_LIC_SB_RESURL.equals( ndLabel ) )
				{
					res.setResolverURL_SB( ndValue );
				}
				else if ( XML_TAG_RAW_DATA_FLAG.equals( ndLabel ) )
				{
					res.setRawDataFlag( ndValue );
				}
				else if ( XML_TAG_SIGNATURE.equals( ndLabel ) )
				{
					res.setDigitalSignature( ndValue );
				}

			}
		}
		catch ( Exception e )
		{
			LOGGER.error( "error parsing license XML", e );
			res = null;
		}

		return res;
	}

	private String getCurrentLicStr()
	{

		// Serializes the last accepted document; while mXmlDoc is null an empty string is written.
		String tempXml = null != this.mXmlDoc ? XMLHelper
				.xmltoStr( this.mXmlDoc.getDocumentElement() ) : "";
		return tempXml;

	}

	/**
	 * Any I/O error is swallowed, leaving the in-memory license in use even if the file is not
	 * written.
	 */
	private void saveLicXmlToDat( String packageName )
	{
		try
		{
			// Create folder if not exist
			File dir = new File( getLicFolderName( packageName ) );
			if ( !dir.exists() )
			{
				dir.mkdir();
			}

			// Create a file and write the XML to it
			String filename = getLicFileName( packageName );
			File file = new File( filename );
			if ( file.exists() )
			{
				file.delete();
			}
			file.createNewFile();

			FileOutputStream os = new FileOutputStream( file );
			os.write( getCurrentLicStr().getBytes() );
			os.close();
		}
		catch ( Exception e )
		{

		}
	}

	private String getLicFileName( String appPackageName )
	{

		// Both files share one folder under /data/data/<package>/files/, built from the package
		// name instead of Context.getFilesDir().
		return "/data/data/" + appPackageName + "/files/" + LICENSE_FILE;

	}

	private String getLicFolderName( String appPackageName )
	{
		return "/data/data/" + appPackageName + "/files/";
	}

	private String getUserIDFileName( String appPackageName )
	{

		return "/data/data/" + appPackageName + "/files/" + USEID_FILE;

	}

	private String getUserIDFolderName( String appPackageName )
	{
		return "/data/data/" + appPackageName + "/files/";
	}

	/**
	 * Concatenates the values of all child nodes, e.g. text 'x' followed by a CDATA 'y' gives
	 * 'xy'; a null node or one without children gives null.
	 */
	private static String getNodeValue( Node node )
	{
		String val = null;

		if ( node != null && node.hasChildNodes() )
		{
			NodeList list = node.getChildNodes();
			int size = list.getLength();
			StringBuffer ret = new StringBuffer();

			for ( int k = 0; k < size; k++ )
			{
				ret.append( list.item( k ).getNodeValue() );
			}

			val = ret.toString();
		}

		return val;
	}

	private License parseLicXML( String sz )
	{
		// The string is encoded with the platform default charset before parsing.
		return parseLicXML( new ByteArrayInputStream( sz.getBytes() ) );
	}

	private void updateSDKListnerStatus( int status, String msg )
	{
		// Status updates are dropped when no listener was supplied.
		if ( mSDKListener == null )
			return;
		mSDKListener.licenseAcvationUpdate( status, msg );
	}

	public String getLocationAccuracy()
	{
		// Produces 'hzAcc=<h>&vtAcc=<v>' from the location manager's accuracy values; callers
		// insert it after their own '&'.
		StringBuilder str_hzAcc = new StringBuilder();
		str_hzAcc.append( "hzAcc" );
		str_hzAcc.append( "=" );
		str_hzAcc.append( String.valueOf( slLocationManager.get_hzAccuracy() ) );
		StringBuilder str_vtAcc = new StringBuilder();
		str_vtAcc.append( "vtAcc" );
		str_vtAcc.append( "=" );
		str_vtAcc.append( String.valueOf( slLocationManager.get_vtAccuracy() ) );

		StringBuilder str = str_hzAcc.append( "&" ).append( str_vtAcc );
		return str.toString();
	}

}
