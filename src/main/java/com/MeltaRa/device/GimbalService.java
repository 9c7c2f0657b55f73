/*
 * Starts monitoring on the object from g.getInstance() when the service is created, then feeds it
 * location readings from a PassiveLocationProvider. Each reading reaches onLocationFix, which
 * records its time under the passive key in the registry and then calls every registry listener.
 * The one listener registered here passes latitude, longitude, accuracy and timestamp to
 * placeManager.updateLocation. onDestroy undoes this setup.
 */
package com.MeltaRa.device;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.gimbal.android.f;
import com.gimbal.android.g;
import com.gimbal.android.util.TimeSource;
import com.zalsavo.faar.service.location.FixListener;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.passive.PassiveLocationProvider;
import com.zalsavo.faar.service.location.passive.PassiveRegistry;
import com.zalsavo.faar.service.location.passive.PassiveScheduler;
import com.zalsavo.faar.service.location.passive.RequestEntry;
import com.zalsavo.faar.service.location.provider.LocationConsumer;

/**
 * Started by Main when conf_gimbal_enabled. Starts Gimbal place monitoring and feeds the place
 * manager with fixes from the passive location provider, through the PassiveRegistry listeners.
 * Fixes older than the service start are dropped. Everything stops with the service.
 */
public class GimbalService extends Service implements LocationConsumer {
	private static final String TAG = "SL_GIMBAL";
	private static final String PASSIVE_KEY = LocationManager.PASSIVE_PROVIDER;

	private g placeManager;
	private f placeEventListener;
	private PassiveRegistry registry;
	private PassiveLocationProvider locationProvider;

	@Override
	public void onCreate() {
		super.onCreate();
		placeManager = g.getInstance();
		// Kept in a field so onDestroy removes the same listener object that was added here.
		placeEventListener = new f() {
			@Override
			public void onLocationDetected(Location location) {
				Log.d(TAG, "place manager location " + location.getLatitude() + "," + location.getLongitude());
			}
		};
		placeManager.addListener(placeEventListener);
		placeManager.startMonitoring();

		registry = new PassiveRegistry(new TimeSource());
		registry.addListener(new FixListener() {
			@Override
			public boolean onFix(LocationFix fix) {
				placeManager.updateLocation(fix.latitude, fix.longitude, fix.accuracy, fix.timestamp);
				// onLocationFix ignores this result.
				return true;
			}
		});

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationProvider = new PassiveLocationProvider(new PassiveScheduler(locationManager));
		locationProvider.setConsumer(this);
		locationProvider.start();
		// The cut-off comes from the registry's time source, the same clock onLocationFix uses for
		// lastUpdateTime.
		locationProvider.setMinTimestamp(registry.timeSource.currentTimeMillis());
		Log.d(TAG, "place monitoring started");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY has the system recreate the service after it is killed, which runs onCreate
		// again; the intent itself is never read.
		return START_STICKY;
	}

	@Override
	public void onLocationFix(LocationFix fix) {
		// The entry map and the update time change together under the registry's lock; the
		// listeners are called afterwards, outside it.
		synchronized (registry) {
			registry.entriesByKey.put(PASSIVE_KEY, new RequestEntry(fix.timestamp));
			registry.lastUpdateTime = registry.timeSource.currentTimeMillis();
		}
		for (FixListener listener : registry.listeners) {
			listener.onFix(fix);
		}
	}

	@Override
	public void onDestroy() {
		// The provider is stopped first so that no further reading is passed to placeManager once
		// its monitoring has ended.
		locationProvider.stop();
		placeManager.stopMonitoring();
		placeManager.removeListener(placeEventListener);
		Log.d(TAG, "place monitoring stopped");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
