/*
 * Keeps one shared location source for the app and hands out the latest acceptable fix.
 * getInstance creates the object once, and start() checks permission and which providers are
 * enabled. It seeds the fix from a recent, accurate last-known location, trying GPS first and then
 * network, and registers a listener for each enabled provider. Each listener callback goes through
 * locationUpdateHelper, which accepts a valid fix, saves its coordinates to default shared
 * preferences and unregisters both listeners. Callers then read the fix through
 * getCurrentLocation, its query-string form, or the accuracy getters, which fall back to fresh
 * last-known fixes.
 */
package com.MeltaRa.BarcodeScanner;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * LocationManager singleton class. Handles location updates. Pulls latitude and longitude.
 */
public class SLLocationManager {

	// Start succeeded
	public static int LOCATION_START_SUCCESSFUL = 0;

	// Start failed
	public static int LOCATION_DISABLE = 1; //location disabled on phone

	// Preference keys for location data.
	private static final String CACHE_KEY_LAT = "lat";
	private static final String CACHE_KEY_LON = "lon";

	private static int LOCATION_AGE_ALLOWED = 1000 * 60 * 30; // 30 minutes

	private static int LOCATION_ACCURACY_ALLOWED = 2414; //metres == 1.5mi

	/**
	 * Passed as minTime with a minDistance of 0, so updates are limited by time only, at most one
	 * per 60,000 ms per provider.
	 */
	private static int LOCATION_UPDATE_FREQUENCY = 1000 * 60 * 1; // this is in millis

	private static Logger LOGGER = LoggerFactory.getLogger(SLLocationManager.class);

	private static LocationManager mAndroidLocationManager;
	/**
	 * Static and replaced on every getInstance call, so preference writes and permission checks
	 * use the context from the most recent call.
	 */
	private static Context mContext;
    /**
     * Set only by get_hzAccuracy to the provider of the fix it reported, and left unchanged when
     * no fix is found.
     */
    private String mAvailableProvider;

    public String getAvailableProvider() {
        return mAvailableProvider;
    }

    public void setAvailableProvider(String mAvailableProvider) {
        this.mAvailableProvider = mAvailableProvider;
    }

    private static SLLocationManager mLocationManager;

	/**
	 * Reset to null by each start(), then filled from a qualifying last-known fix or by the first
	 * accepted listener update.
	 */
	private Location mLastUpdatedLocation;

	/**
	 * True while that provider's listener is registered by start(). removeLocationUpdates clears
	 * it, so a second removal does nothing.
	 */
	private boolean mIsGpsEnabled;
	private boolean mIsNetworkEnabled;
	private boolean mIsCache;

	private SLLocationManager() {
	}

	/**
	 * Synchronized so concurrent first calls build only one instance. The system LocationManager
	 * is taken from the first context only.
	 */
	public static synchronized SLLocationManager getInstance(Context context) {
		if (mLocationManager == null) {
			mLocationManager = new SLLocationManager();
			mAndroidLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		mContext = context;
		return mLocationManager;
	}

	/**
	 * Only onLocationChanged does work. Provider enable, disable and status events are ignored, so
	 * the enabled flags are not updated if a provider turns off after start().
	 */
	private LocationListener mGpsListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			locationUpdateHelper(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	private LocationListener mNetworkListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			locationUpdateHelper(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Grab location and instantly shutoff GPS.
	 */
	private void locationUpdateHelper(Location location) {
		if (location != null) {
			// Drops out-of-range coordinates and any fix with latitude or longitude exactly 0. For
			// example, a fix at latitude 51.5, longitude 0.0 is rejected.
			if (location.getLatitude() >= -90 && location.getLatitude() <= 90 && location.getLongitude() >= -180
					&& location.getLongitude() <= 180 && location.getLatitude() != 0 && location.getLongitude() != 0) {
				// Uses <= here while getLastKnownLocation uses <. A 2414 m fix is therefore
				// accepted from a listener but not from a last-known location.
				if (location.getAccuracy() <= LOCATION_ACCURACY_ALLOWED) {
					mLastUpdatedLocation = location;
					SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
					settings.putString(CACHE_KEY_LAT, Double.toString(mLastUpdatedLocation.getLatitude()));
					settings.putString(CACHE_KEY_LON, Double.toString(mLastUpdatedLocation.getLongitude()));
					// commit writes synchronously, so the stored lat/lon strings are in place
					// before this method returns.
					settings.commit();
					// Stops both listeners after the first accepted fix. No further updates arrive
					// until start() is called again.
					removeLocationUpdates();
				}
			}
		}
	}

	private boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private Location getLastKnownLocation(String provider) {
		Location returnLoc = null;
		if (hasLocationPermission()) {
			Location tempLoc = mAndroidLocationManager.getLastKnownLocation(provider);
			if (tempLoc != null) {
				// Accepts a fix that is younger than 30 minutes (1,800,000 ms) and tighter than
				// 2414 m. Both conditions are required, so neither an old but precise fix nor a
				// recent imprecise one passes.
				if (((System.currentTimeMillis() - tempLoc.getTime()) < LOCATION_AGE_ALLOWED)
						&& tempLoc.getAccuracy() < LOCATION_ACCURACY_ALLOWED) {
					returnLoc = tempLoc;
				}
			}
		}
		return returnLoc;
	}

	private void removeLocationUpdates() {
		if (mIsGpsEnabled) {
			mAndroidLocationManager.removeUpdates(mGpsListener);
			mIsGpsEnabled = false;
		}
		if (mIsNetworkEnabled) {
			mAndroidLocationManager.removeUpdates(mNetworkListener);
			mIsNetworkEnabled = false;
		}
	}

	/**
	 * Starts getting location updates.
	 * 
	 * @return 0: If start started succesfully or the user has not granted app permission, 1: Location services are
	 *         disabled
	 */
	public int start() {
		// Without permission this returns 0, the same value as success, and leaves the flags and
		// the stored fix untouched.
		if (!hasLocationPermission()) {
			return 0;
		}
	    
		int returnVal = LOCATION_START_SUCCESSFUL;

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		mIsGpsEnabled = mAndroidLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		mIsNetworkEnabled = mAndroidLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Cleared so a fix from an earlier start() cannot be returned. If no last-known fix
		// qualifies, it stays null until a listener accepts one.
		mLastUpdatedLocation = null;

		if (mIsGpsEnabled) {
			mLastUpdatedLocation = getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		// Network is consulted only when GPS is off or its last-known fix failed the age or
		// accuracy check.
		if (mLastUpdatedLocation == null && mIsNetworkEnabled) {
			mLastUpdatedLocation = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		// requestLocationUpdates with a listener delivers callbacks on the calling thread's
		// Looper, so start() must run on a thread that has one.
		if (mIsGpsEnabled && mIsNetworkEnabled) {
			mAndroidLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					LOCATION_UPDATE_FREQUENCY, 0, mGpsListener);
			mAndroidLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					LOCATION_UPDATE_FREQUENCY, 0, mNetworkListener);
		} else if (mIsGpsEnabled && !mIsNetworkEnabled) {
			mAndroidLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					LOCATION_UPDATE_FREQUENCY, 0, mGpsListener);

		} else if (mIsNetworkEnabled && !mIsGpsEnabled) {
			mAndroidLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					LOCATION_UPDATE_FREQUENCY, 0, mNetworkListener);

		} else {
			// Neither provider is enabled, so no listener is registered and the flags stay false.
			returnVal = LOCATION_DISABLE;
		}
		return returnVal;
	}

	public void stop() {
		removeLocationUpdates();
	}

	/**
	 * Returns current location.
	 * 
	 * @return the last updated Location object, or null if app doesn't have location permission
	 */
	public Location getCurrentLocation() {
		if (!hasLocationPermission()) {
			return null;
		}

		mIsCache = false;

		return mLastUpdatedLocation;
	}

	/**
	 * Returns String of current lat/lng location.
	 * 
	 * @return String of current location.
	 */
	public String getCurrentLocationString() {
		if (!hasLocationPermission()) {
			return null;
		}

		Location loc = getCurrentLocation();
		String str = "";
		if (loc != null) {
			// Produces a query-parameter fragment such as "&latitude=12.5&longitude=-3.25". The
			// result is an empty string when no fix exists and null without permission.
			str = "&latitude=" + loc.getLatitude() + "&longitude=" + loc.getLongitude();
			if (mIsCache) {
				str += "&locCache=true";
			}
		}
		LOGGER.debug("location string = " + str);
		return str;
	}
	
	public double get_vtAccuracy()
	{
	    // Fallback order is the stored fix, then GPS last-known, then network last-known, each
	    // filtered by age and accuracy. The result is 0 when none is available.
	    Location current_loc = getCurrentLocation();
        Location gps_loc = getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network_loc = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        LOGGER.info( "FETCHING LOCATION ACCURACY" ) ;
        
        double vtAccuracy = 0;
        
        if (current_loc != null)
        {
            vtAccuracy = verticalAccuracy(current_loc);
        }
        else if (gps_loc != null)
        {
            vtAccuracy = verticalAccuracy(gps_loc);
        }
        else if (network_loc != null)
        {
            vtAccuracy = verticalAccuracy(network_loc);
        }
        
        LOGGER.info ( "VERTICAL ACCURACY : "+vtAccuracy  ) ;
        return vtAccuracy; 
	}
	
	// Before Android 8 a fix carries no vertical accuracy, so it counts as 0 like a missing one.
	private static double verticalAccuracy(Location loc)
	{
		return Build.VERSION.SDK_INT >= 26 && loc.hasVerticalAccuracy() ? loc.getVerticalAccuracyMeters() : 0;
	}

	public float get_hzAccuracy()
	{
	    // Same fallback order as get_vtAccuracy. getAccuracy is the horizontal radius in metres,
	    // and the chosen fix's provider is recorded for getAvailableProvider.
	    Location current_loc = getCurrentLocation();
        Location gps_loc = getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network_loc = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        LOGGER.info( "FETCHING LOCATION ACCURACY" ) ;
        
        float hzAccuracy = 0;
        
        if (current_loc != null)
        {
            hzAccuracy = current_loc.getAccuracy();
            this.setAvailableProvider(current_loc.getProvider());
        }
        else if (gps_loc != null)
        {
            hzAccuracy = gps_loc.getAccuracy();
            this.setAvailableProvider(gps_loc.getProvider());
        }
        else if (network_loc != null)
        {
            hzAccuracy = network_loc.getAccuracy();
            this.setAvailableProvider(network_loc.getProvider());
        }
        
        LOGGER.info ( "HORIZONTAL ACCURACY : "+hzAccuracy  ) ;
        return hzAccuracy;       
	}
}
