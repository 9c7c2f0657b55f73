/*
 * Registers an Android service for periodic fused location fixes that Google Play services
 * delivers back to it as PendingIntents, and forwards each fix to an IMLocationNotifier on a
 * worker thread. It also keeps a set of monitored places, either as Play services geofences or as
 * a list serialized in the cache directory. start() sends a signed request intent, and
 * onStartCommand validates it, connects the shared static GoogleApiClient, and registers or
 * unregisters updates; onConnected finishes whichever step had to wait for the connection.
 * fetchLocations downloads places and refreshes both stores, while requestLocation gives a
 * one-shot fix with a timeout through connectAndRun. Static fields (client, registered flag,
 * sleepInterval, locations list, appContext) are shared by the service instance, its receiver and
 * the static helpers.
 */
package com.nortafen.m2m.internal.geofence.locations;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A started service only: onBind returns null, so callers reach it through intents and the static
 * methods below.
 */
public class LocationFixService extends Service implements GoogleApiClient.ConnectionCallbacks {

    /**
     * Besides tagging log lines, TAG is also the name of the SharedPreferences file used by the
     * mode and interval accessors.
     */
    static String TAG = "inmarket." + LocationFixService.class.getSimpleName();

    /**
     * Shared by the service, the LocationUpdates receiver and requestLocation; whichever of
     * connectClient or connectAndRun runs first creates it, and later calls reuse that instance.
     */
    public static GoogleApiClient googleApiClient;

    /**
     * Set by fetchLocations or lazily by buildGeofenceList; updateGeofences and resultCallback
     * read it, so it must be set before they run.
     */
    private static Context appContext;

    /**
     * Built in the static initializer from the canonical class name, so each action string is
     * unique to this class.
     */
    public static final String requestAction;
    public static final String stopServiceAction;
    public static final String updateAction;

    /**
     * Static, so one notifier built with the application context outlives individual service
     * instances.
     */
    private static IMLocationNotifier locationNotifier;

    /**
     * Records whether the app was in the foreground at the last registration; refreshAppState
     * compares it with the current state to decide whether to re-register.
     */
    enum APP_STATUS { FOREGROUND, BACKGROUND}

    /**
     * Persisted by setCurrentMode and read by getCurrentMode, which defaults to BALANCED when
     * nothing is stored.
     */
    enum Mode {HIGH_ACCURACY, BALANCED}
    private static APP_STATUS appStatus ;

    /**
     * File in the cache directory that holds the serialized locations list written by
     * saveLocations, clearSavedLocations and fetchLocations.
     */
    private static String batchFileName = "IMLocationNotifier.Batch.ser";
    /**
     * True from a successful registerLocationUpdates until unregisterLocationUpdates; it blocks
     * duplicate registrations and makes fetchLocations skip restarting the service.
     */
    private static boolean registered = false;

    /**
     * Update interval in seconds; registration multiplies it by 1000, so 30 becomes 30000 ms.
     * registerLocationUpdates overwrites it from Config each time it registers.
     */
    public static int sleepInterval = 30;
    /**
     * In-memory copy of the batch file; every reader and writer synchronizes on this list object.
     * The capacity of 300 only preallocates and is no limit.
     */
    public static ArrayList<IMLocation> locations = new ArrayList(300);

    public static ArrayList<Geofence> geofences = new ArrayList<>();

    /**
     * Recreated by every constructor call, filled by buildGeofenceList and read by
     * buildGeofencingRequest.
     */
    protected static ArrayList<Geofence> geofenceList;


    static {
        // com.nortafen.m2m.internal.geofence.locations.LocationFixService.LOCATION_REQUEST_ACTION
        requestAction = LocationFixService.class.getCanonicalName() + ".LOCATION_REQUEST_ACTION";
        stopServiceAction = LocationFixService.class.getCanonicalName() + ".LOCATION_STOP_SERVICE";
        updateAction = LocationFixService.class.getCanonicalName() + ".LOCATION_UPDATE_ACTION";
    }

    /**
     * Set when a stop arrives before the client is ready, so that onConnected unregisters instead
     * of registering.
     */
    private boolean connectPending = false;

    /**
     * Replaces the static geofenceList, so geofences built by an earlier instance are dropped when
     * the system creates a new one.
     */
    public LocationFixService() {
        geofenceList = new ArrayList<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing until the beacon monitor has started. The request action leads onStartCommand
     * into connectClient, which registers location updates.
     */
    public static void start(Context context) {
        if (State.singleton().getContext() == null) {
            State.singleton().updateContext(context);
        }
        if (M2MBeaconMonitor.isStarted()) {
            Intent intent = new Intent(context, LocationFixService.class);
            intent.setPackage(context.getPackageName());
            intent.setAction(requestAction);
            intent.putExtra("fromStartService", true);
            Util.signIntent(context, intent);    // sign the intent after adding the extras
            context.startService(intent);
        }
    }

    private void debugLog(String msg) {
    }

    /**
     * Handles three cases: a null intent (a sticky restart) connects and registers directly; a
     * recognized action is validated and processed; anything else is only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            debugLog("Start, null intent");
            connectClient(intent);
        } else if ((intent.getAction() != null)
            && (intent.getAction().equals(requestAction)
                || intent.getAction().equals(locationFixAction)
                || intent.getAction().equals(stopServiceAction))) {
            // Fix intents are exempt from the signature check because the PendingIntent built in
            // registerLocationUpdates carries no signature; request and stop intents must pass it.
            if (!Util.isSignatureValid(this, intent) && !intent.getAction().equals(locationFixAction)) {
                Log.consoleLogger.error(TAG, "Unable to validate intent signature");
                debugLog("Failed to validate intent");

            } else {
                // Runs for fix intents too; the registered flag makes the repeated registration
                // attempt harmless.
                connectClient(intent);

                Context context = getApplicationContext();

                // Created before a fix is handled, so notifyLocationChange can rely on it being
                // set.
                if (locationNotifier == null) {
                    locationNotifier = new IMLocationNotifier(context, this);
                }

                if (intent.getAction().equals(locationFixAction)) {
                    Log.consoleLogger.verbose(TAG, "LOCATION INTENT");
                    debugLog("Location Update");
                    try {
                        // Fix intents with no LocationResult are ignored; a thrown exception is
                        // logged and the service keeps running.
                        if (LocationResult.hasResult(intent)) {
                            LocationResult locationResult = LocationResult.extractResult(intent);

                            final Location location = locationResult.getLastLocation();

                            if (location != null) {
                                Log.consoleLogger.verbose(TAG, "location lat=" + location.getLatitude() + " long=" + location.getLongitude());
                                // Each fix is forwarded on its own new thread, so onStartCommand
                                // returns promptly on the main thread.
                                new Thread(() -> notifyLocationChange(location)).start();
                            }
                        }
                    } catch (Exception e) {
                        Log.error(TAG, "Exception extracting location result", e);
                    }
                }
            }
        } else {
            Log.consoleLogger.debug(TAG, "Wrong action intent");
            debugLog("Start, wrong intent");
        }

        // START_STICKY lets the system restart the service with a null intent, which the first
        // branch turns into a fresh connect and registration.
        return START_STICKY;
    }

    /**
     * Wraps the platform Location in an IMLocation; it runs only after onStartCommand has set
     * locationNotifier.
     */
    private static void notifyLocationChange(Location location) {
        Log.consoleLogger.verbose(TAG, "calling notifier onLocationChange " + locationNotifier);
        locationNotifier.onLocationChanged(new IMLocation(location));
    }

    /**
     * Steps run in a fixed order: permission check, lazy client creation, callback registration,
     * connection attempt, then stop or register. If the client is still connecting, registration
     * falls through to a log line and onConnected repeats it later.
     */
    public void connectClient(Intent intent) {
        if (!M2MBeaconMonitor.hasLocationPermission(this)) {
            Log.consoleLogger.debug(TAG, "No Location Permissions, Hence No Intents registered for Location Updates");
            return;
        }

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi((Api) LocationServices.API)
                    .addConnectionCallbacks(this)
                    .build();
        }

        // The a(this) call is skipped when isConnectionCallbacksRegistered reports that this
        // service is already registered, so one service object is never added twice.
        if (!googleApiClient.isConnectionCallbacksRegistered(this)) {
            googleApiClient.a(this);
        }

        // connect only if not already connected
        if (!googleApiClient.j()) {
            googleApiClient.e();
        }

        // unregister if a stop was requested

        if (intent != null) {
            // Only recognized actions reach here, so getAction is non-null. If the j() check
            // fails, the stop is deferred through connectPending until onConnected.
            if (intent.getAction().equals(stopServiceAction)) {
                if (googleApiClient.j()) {
                    unregisterLocationUpdates();
                } else {
                    connectPending = true;
                }
                return;
            }
        }

        // Passes force=false, so a service that is already registered goes through refreshAppState
        // rather than registering again.
        registerLocationUpdates(false);
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (connectPending) {
            connectPending = false;
            unregisterLocationUpdates();
        } else {
            registerLocationUpdates(false);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Builds an intent with the same action, component and request code 1 as
     * registerLocationUpdates, so the PendingIntent matches the one registered and removing it
     * stops those updates. The registered flag is cleared first so the next registration proceeds.
     */
    private void unregisterLocationUpdates() {
        if (googleApiClient.j()) {
            registered = false;
            Intent intent = new Intent(locationFixAction);
            intent.setPackage(getPackageName());
            intent.setClass(this, LocationFixService.class);
            Log.consoleLogger.debug(TAG, "unregister with intent " + intent.getExtras());

            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_MUTABLE);
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
        }
    }

    /**
     * The force flag only suppresses the else branch. refreshAppState passes true so that an
     * unsuccessful re-registration cannot call refreshAppState again and recurse.
     */
    private void registerLocationUpdates(boolean force) {
        if (!M2MBeaconMonitor.hasLocationPermission(this)) {
            Log.consoleLogger.debug(TAG, "No Location Permissions, Hence No Intents registered for Location Updates");
            return;
        }

        // only register location updates if we're connected and not already registered
        if ((registered == false) && googleApiClient.j()) {
            Context appContext = getApplicationContext();
            Config config = Config.getInstance(appContext);

            registered = true;

            // Snapshot of foreground state at registration, which refreshAppState later compares
            // against.
            appStatus = State.singleton().isForeground(this) ? APP_STATUS.FOREGROUND : APP_STATUS.BACKGROUND;

            sleepInterval = config.sleepIntervalSecs;

            Log.consoleLogger.debug(TAG, "New sleep interval " + sleepInterval);

            Intent intent = new Intent(locationFixAction);
            intent.setPackage(appContext.getPackageName());
            intent.setClass(appContext, LocationFixService.class);

            // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with request code 1, so only
            // the newest registration's intent stays valid.
            PendingIntent pendingIntent = PendingIntent.getService(appContext.getApplicationContext(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

            LocationRequest locationRequest = new LocationRequest();
            // Balanced-power priority; both following values are sleepInterval in milliseconds,
            // for example 300 seconds gives 300000.
            locationRequest.a(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .a((long) (sleepInterval * 1000))
                    .b((long) (sleepInterval * 1000));

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);

            Log.consoleLogger.debug(TAG, "Register with intent " + intent.getExtras() + " sleep interval " + sleepInterval);
        } else {
            // Reached when updates are already registered or the j() check fails; only the
            // unforced path logs or refreshes.
            if (!force) {
                if (registered) {
                    Log.consoleLogger.debug(TAG, "Already Registered, so re-register");
                    refreshAppState();
                } else {
                    Log.consoleLogger.debug(TAG, "mGoogleApiClient, is Not connected and no Intents registered for Location Updates");
                }
            }
        }
    }

    /**
     * Re-registers only when the foreground state differs from the snapshot. For example,
     * registered in BACKGROUND and now foreground: it unregisters (clearing registered), then
     * registerLocationUpdates(true) registers again and records FOREGROUND.
     */
    public void refreshAppState() {
        if (appStatus == null) {
            appStatus = State.singleton().isForeground(this) ? APP_STATUS.FOREGROUND : APP_STATUS.BACKGROUND;
        }

        if (State.singleton().isForeground(this)) {
            Log.consoleLogger.debug(TAG, "isForeGround and status = " + appStatus.toString());

            if (appStatus == APP_STATUS.FOREGROUND) {
                Log.consoleLogger.debug(TAG, "Nothing to do, No State Change");
            } else {
                unregisterLocationUpdates();
                registerLocationUpdates(true);
            }

        } else {
            Log.consoleLogger.debug(TAG, "background and status = " + appStatus.toString());
            if (appStatus == APP_STATUS.FOREGROUND) {
                unregisterLocationUpdates();
                registerLocationUpdates(true);
            } else {
                Log.consoleLogger.debug(TAG, "Nothing to do, No State Change");
            }
        }
    }

        /**
         * Mode.valueOf throws IllegalArgumentException if the stored string is not a Mode name.
         */
        public static Mode getCurrentMode(Context context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, MODE_PRIVATE);
            String m = sharedPreferences.getString("currentMode", Mode.BALANCED.name());
            return Mode.valueOf(m);
        }

        public static void setCurrentMode(Context context, Mode m) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, MODE_PRIVATE);
            sharedPreferences.edit().putString("currentMode", m.name()).apply();
        }

        /**
         * Defaults to 300 seconds (5 * 60). It reads preferences only and leaves the static
         * sleepInterval unchanged.
         */
        public static int getCurrentInterval(Context context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, MODE_PRIVATE);
            int defaultInterval = 5 * 60;
            return sharedPreferences.getInt("currentInterval", defaultInterval);
        }

        /**
         * Updates the static field at once and saves asynchronously through apply(); the next
         * registerLocationUpdates overwrites the field from Config, leaving only the stored value.
         */
        public static void setCurrentInterval(Context context, int i) {
            sleepInterval = i;
            SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, MODE_PRIVATE);
            sharedPreferences.edit().putInt("currentInterval", i).apply();
        }



    /* Methods and classes to support the geofence api */

    private PendingIntent getGeofencePendingIntent(Context context) {
        Log.consoleLogger.debug(TAG, "context is " + this);

        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        // Geofence transitions go to LocationStateIntentService rather than back to this service.
        Intent intent = new Intent(this, LocationStateIntentService.class);

        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences().
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private static GeofencingRequest buildGeofencingRequest() {
        // Reads the static geofenceList, so buildGeofenceList must fill it first, as
        // updateGeofences does.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Removes geofences, which stops further notifications when the device enters or exits
     * previously registered geofences.
     */
    public void removeAllGeofences() {
        // When the j() check fails this only logs, and updateGeofences still goes on to add the
        // new geofences.
        if (googleApiClient.j()) {
            try {
                // Remove geofences.
                LocationServices.GeofencingApi.removeGeofences(
                        googleApiClient,
                        // This is the same pending intent that was used in addGeofences().
                        getGeofencePendingIntent(this)
                ).setResultCallback(resultCallback); // Result processed in onResult().
            } catch (SecurityException securityException) {
                // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
                logPermissionError(securityException);
            }
        } else {
            Log.consoleLogger.debug(TAG, " Cannot Remove ALl Geofences as  mGoogleApiClient is not connected");
        }
    }

    /**
     * Logs through the platform logger directly rather than the internal Log wrapper.
     */
    private static void logPermissionError(SecurityException e) {
        android.util.Log.e(TAG, "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences", e);
    }

    /**
     * Config picks the store. The Play services path removes old geofences, builds new ones and
     * adds them, with both results going to resultCallback. The other path empties the cache and
     * saves the converted places.
     */
    public void updateGeofences(List<CP_Location> l) {
        if (Config.getInstance(appContext).useGoogleGeofences) {
            removeAllGeofences();
            buildGeofenceList(l);
            try {
                LocationServices.GeofencingApi.addGeofences(
                        googleApiClient,
                        buildGeofencingRequest(),
                        getGeofencePendingIntent(this)
                ).setResultCallback(resultCallback);
                Log.consoleLogger.debug(TAG, "Geofence for  " + geofenceList.size() + " created");

            } catch (SecurityException securityException) {
                // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
                logPermissionError(securityException);
            }
        } else {
            // After this write empties the file, saveLocations reloads nothing, so the cache ends
            // up holding exactly the new places, with a later equal entry replacing an earlier
            // one.
            clearSavedLocations(appContext);

            ArrayList<IMLocation> locs = new ArrayList<>();

            for (CP_Location loc : l) {
                // Same conversion as in fetchLocations: coordinates, radius and stored location
                // data, with the location id copied separately.
                IMLocation imloc = new IMLocation(loc.latitude, loc.longitude, loc.radius, InternalStorageUtility.getLocationData(loc));
                imloc.locationId = loc.id;
                locs.add(imloc);
            }

            saveLocations(appContext, locs);
        }
    }

    /**
     * Mutates the CP_Location objects passed in: a radius of 0 becomes the configured default
     * radius converted by Util.toMeters and truncated to an int.
     */
    private void buildGeofenceList(List<CP_Location> l) {
        geofenceList.clear();
        if (appContext == null) {
            appContext = State.singleton().getContext().getApplicationContext();
        }
        Config config = Config.getInstance(appContext);
        for (CP_Location loc: l) {
            if (loc.radius == 0) {
                loc.radius = (int) Util.toMeters(config.defaultRadius);
            }

            Log.consoleLogger.debug(TAG, "geofence for " + loc.name +
                    "latitude " + loc.latitude +
                    "longitude " + loc.longitude +
                    " radius" + loc.radius +
                    "location id " +loc.id);

            // The request id is the location id as a string. The expiration of 1000 * 60 * 60 is
            // 3600000 ms, one hour. The geofence delay is converted to milliseconds, so 10 seconds
            // gives 10000.
            geofenceList.add( new Geofence.Builder()
                    .setRequestId( Long.toString(loc.id))
                    .setCircularRegion(loc.latitude, loc.longitude, loc.radius)
                    .setExpirationDuration( 1000L * 60 * 60)
                    .a( (Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT))
                    .b( 1000 * config.geofenceDelaySecs)
                    .build());
        }
    }

    /**
     * A single callback handles both the remove and the add results; each Result is cast to
     * Status, and the c() check chooses between the success message and an error string built from
     * d().
     */
    public ResultCallback<Status> resultCallback = new ResultCallback() {
        public void onResult(Result result) {
            handleStatus((Status) result);
        }

        public void handleStatus(Status status) {
            if (status.c()) {
                Util.showMessage(appContext, "geofence Added");
                Log.consoleLogger.debug(TAG, "Success on ResultCallback, geofence added");
            } else {
                String errorMessage = Util.getErrorString(appContext, status.d());
                Log.consoleLogger.error(TAG, errorMessage);
            }
        }
    };

    /**
     * Merges rather than replaces: it loads the cache first, removes any equal entry and appends
     * the new one, then rewrites the whole list. For example, cache [A, B] plus input [B', C],
     * where B' equals B, gives [A, B', C].
     */
    public static void saveLocations(Context context, List<IMLocation> l) {
        synchronized (locations) {
            loadSavedLocations(context);
            for (IMLocation loc : l) {
                int i = locations.indexOf(loc);

                if (i != -1) {
                    locations.remove(i);
                }

                locations.add(loc);
            }

            Util.writeObject(new File(context.getCacheDir(), batchFileName), locations);
        }
    }

    /**
     * Empties both the in-memory list and the file, so a later loadSavedLocations finds nothing to
     * restore.
     */
    public static void clearSavedLocations(Context context) {
        synchronized (locations) {
            locations.clear();

            Util.writeObject(new File(context.getCacheDir(), batchFileName), locations);
        }
    }

    /**
     * Reads the file only while the in-memory list is empty. A missing or non-list file is
     * replaced by an empty one through clearSavedLocations, which locks the same monitor again;
     * Java monitors are reentrant, so this call is allowed.
     */
    public static void loadSavedLocations(Context context) {
        synchronized (locations) {
            if (locations.size() == 0) {
                Object o = Util.readObject(new File(context.getCacheDir(), batchFileName));
                if (o != null && o instanceof ArrayList) {
                    ArrayList<IMLocation> imLocations =  (ArrayList<IMLocation>) o;
                    if (imLocations != null) {
                        locations.addAll(imLocations);
                    }
                } else {
                    LocationFixService.clearSavedLocations(context);
                }
            }
        }
    }

    /**
     * Action used for the fix PendingIntents. It is initialized when the class loads, before any
     * intent is handled.
     */
    public static final String locationFixAction = LocationFixService.class.getCanonicalName() + ".IM_LFP_ACTION";

    /**
     * Single receiver instance; its onReceive unregisters this same object.
     */
    private static final LocationUpdates locationUpdates = new LocationUpdates();
    /**
     * Static PendingIntent returned by getGeofencePendingIntent whenever it is non-null.
     */
    private static PendingIntent pendingIntent;


    /**
     * One-shot receiver: it unregisters itself, then for updateAction requests updates with the
     * current sleepInterval. Its intent has the same action, component and request code 1 as
     * registerLocationUpdates. It requests updates only while the beacon monitor is started.
     */
    public static class LocationUpdates extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Remove the receiver
            context.unregisterReceiver(locationUpdates);

            if (intent.getAction().equalsIgnoreCase(updateAction)) {
                Intent i = new Intent(locationFixAction);
                i.setPackage(context.getPackageName());
                Util.signIntent(context, i);

                Log.consoleLogger.debug(TAG, "Register with intent " + i.getExtras());
                Log.consoleLogger.debug(TAG, "current Sleep Interval from StartLocationUpdates " + sleepInterval);

                i.setClass(context, LocationFixService.class);
                PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 1, i, PendingIntent.FLAG_MUTABLE);

                LocationRequest locationRequest = new LocationRequest();
                locationRequest.a(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .a((long) (sleepInterval * 1000))
                        .b((long) (sleepInterval * 1000));
                if (M2MBeaconMonitor.isStarted()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);
                }
            } else {
                Log.consoleLogger.debug(TAG, "action " + intent.getAction());
            }
        }
    }

    /**
     * Set to the current time on each successful location download.
     */
    private static long lastUpdateTime = 0;

    /**
     * Stores the context in the static appContext before scheduling, so the success callback and
     * updateGeofences can use it. The task is scheduled with a delay of 0.
     */
    public void fetchLocations(Context context, IMLocation loc) {
        LocationFixService.appContext = context;

        final GetLocationsNetTask task = new GetLocationsNetTask(loc);
        task.setSuccessListener(new OkNetworkTask.SuccessListener() {
            @Override
            public void onSuccess() {
                Context context = appContext;
                if (context != null) {
                    // Beacon count -1 is set on every success, including an empty result.
                    State.singleton().setBeaconCount(-1);
                    lastUpdateTime = System.currentTimeMillis();

                    // An empty or null result leaves the cached list and the geofences unchanged.
                    if (task.locations != null && task.locations.size() > 0) {
                        ArrayList<IMLocation> imLocations = new ArrayList<>();

                        for (CP_Location loc : task.locations) {
                            IMLocation imloc = new IMLocation(loc.latitude, loc.longitude, loc.radius, InternalStorageUtility.getLocationData(loc));
                            imloc.locationId = loc.id;
                            imLocations.add(imloc);
                        }

                        InternalStorageUtility.storeLocations(imLocations);

                        // The downloaded list fully replaces the cached one, and the file is
                        // rewritten under the same lock.
                        synchronized (locations) {
                            loadSavedLocations(appContext);
                            locations.clear();
                            locations.addAll(imLocations);

                            Util.writeObject(new File(appContext.getCacheDir(), batchFileName), locations);
                        }

                        // Geofences are refreshed only when the j() check passes; otherwise they
                        // stay as they were until a later fetch.
                        if (googleApiClient.j()) {
                            updateGeofences(task.locations);
                        } else {
                            Log.consoleLogger.debug(TAG, "Geofence Not updated yet, because mGoogleApiClient is not connected");
                        }
                    }

                    // Restarts the service only when the user opted into geofencing and no update
                    // registration is active.
                    if (M2MSvcConfig.load(context.getApplicationContext()).isOptedInForGeofencing()) {
                        if (!registered) {
                            android.util.Log.v(TAG, ":STARTING LOCATION SERVICE FROM RECEIVER");
                            LocationFixService.start(context.getApplicationContext());
                        }
                    }
                }
            }
        });

        ExecutorUtil.schedule(task, 0);
    }

    /**
     * Used by connectAndRun to run code once a client is available.
     */
    interface GAPIClientListener {
        void onClientReady(GoogleApiClient client);
    }

    /**
     * The location passed in may be null when neither the fused API nor State has a last location.
     */
    public interface LocationCallback {
        void onLocation(Location location);
    }

    /**
     * Request the current location with a timeout.  Note: This request will always result in a call to the supplied callback
     * @param context Android context
     * @param timeoutSecs how long to wait. 0  implies use-last recorded known.
     * @param callback to be invoked with a location
     */
    public static void requestLocation(Context context, final int timeoutSecs, final LocationCallback callback) {
        // The listener runs after connectAndRun connects the client, or at once if the j() check
        // already passes.
        Log.verbose(TAG, "location update for side service");
        connectAndRun(context, new GAPIClientListener() {
            @Override
            public void onClientReady(final GoogleApiClient client) {
                // A timeout of 0 answers immediately from the fused last location, falling back to
                // State's last location.
                if (timeoutSecs == 0) {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    if (location == null) {
                        location = State.singleton().getLastLocation();
                    }

                    Log.verbose(TAG, "location update :Using Last Location");

                    callback.onLocation(location);
                }
                else {
                    Log.verbose(TAG, "timeout in Secs: " + timeoutSecs);
                    final LocationRequest request = new LocationRequest();
                    request.a(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    request.b(1000L);
                    request.b(3);

                    // Ensures at most one delivery between the accurate-fix path and the timeout
                    // path: whichever wins compareAndSet calls back.
                    final AtomicBoolean fired = new AtomicBoolean(false);
                    // An accurate fix counts only if it arrives within timeoutSecs * 1000 ms, for
                    // example 5000 ms for a 5-second timeout.
                    final long startTime = System.currentTimeMillis();

                    // Register on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LocationServices.FusedLocationApi.requestLocationUpdates(client, request, new LocationListener() {
                                    @Override
                                    public void onLocationChanged(Location location) {
                                        Log.verbose(TAG, "location update :onLocationChanged");

                                        // The first fix is stored even if it is inaccurate, so the
                                        // timeout fallback has something to return.
                                        if(State.singleton().getLastLocation() == null)
                                        {
                                            State.singleton().setLastLocation(location);
                                        }

                                        // 50 Meter
                                        if (location.getAccuracy() < 50){
                                            LocationServices.FusedLocationApi.removeLocationUpdates(client, this);

                                            State.singleton().setLastLocation(location);

                                            Log.debugLogger.info("inmarket.M2M", "onLocationChanged:Accuracy is " + location.getAccuracy());
                                            long endTime = System.currentTimeMillis();
                                            if (endTime - startTime < timeoutSecs * 1000) {
                                                Log.debugLogger.info("inmarket.M2M", "callback.onLocation - got desired accuracy");
                                                if (fired.compareAndSet(false, true)) {
                                                    callback.onLocation(location);
                                                }
                                            } else {
                                                Log.debugLogger.info("inmarket.M2M", "Fetch Location is taking longer than a second.");
                                            }
                                        }
                                        else {
                                            fired.set(false);
                                            Log.debugLogger.info("inmarket.M2M", "Accuracy is " + location.getAccuracy());
                                        }
                                    }
                                });
                            } catch (SecurityException se){
                                Log.debugLogger.debug("inmarket.M2M", "Location service security exception", se);
                            }

                            // Scheduled even if registration threw a SecurityException, so the
                            // callback still runs. It sends the fused last location or State's,
                            // which may be null, unless an accurate fix already claimed the flag.
                            ExecutorUtil.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    if (fired.compareAndSet(false, true)) {
                                        Location location = null;
                                        try {
                                            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                        } catch (SecurityException se){
                                            Log.debugLogger.debug("inmarket.M2M", "Location service security exception", se);
                                        }
                                        if (location == null) {
                                            Log.debugLogger.debug("inmarket.M2M", "accuracy not achieved.  falling back to State.singleton().getLatestLocation");
                                            location = State.singleton().getLastLocation();
                                        }

                                        Log.verbose(TAG, "using Last Location, accuracy:" + (location == null ? "none" : location.getAccuracy()));
                                        Log.debugLogger.info("inmarket.M2M", "callback.onLocation - Using last location with acc " + (location == null ? "none" : location.getAccuracy()));
                                        callback.onLocation(location);
                                    } else {
                                        Log.debugLogger.info("inmarket.M2M", "No Callback.Check if we just fired one");
                                    }
                                }
                            }, timeoutSecs);
                        }
                    });
                }
            }
        });
    }


    /**
     * Reuses the static client, or creates one with no callbacks and stores it. If the j() check
     * fails, it passes a ConnectionCallbacks object to a() and calls e(); the ready flag makes
     * that object run the listener at most once. Otherwise the listener runs synchronously on the
     * caller's thread.
     */
    private static GoogleApiClient connectAndRun(Context context, final GAPIClientListener listener) {
        GoogleApiClient client = googleApiClient;
        if (client == null) {
            client = new GoogleApiClient.Builder(context)
                    .addApi((Api) LocationServices.API).build();

            googleApiClient = client;
        }

        if (!client.j()) {
            client.a(new GoogleApiClient.ConnectionCallbacks() {
                private final AtomicBoolean ready = new AtomicBoolean(false);

                @Override
                public void onConnected(Bundle bundle) {
                    Log.verbose(TAG, "GAPI Client Connected");
                    if (ready.compareAndSet(false, true)) {
                        listener.onClientReady(googleApiClient);
                    }
                }

                @Override
                public void onConnectionSuspended(int i) {
                    Log.verbose(TAG, "GAPI Connection Suspended");
                }
            });
            client.e();
        } else {
            listener.onClientReady(client);
        }

        return client;
    }
}
