/*
 * Handles geofence transition intents from Google Play services on the IntentService worker
 * thread, one intent at a time. Each event is matched against the last location held in State to
 * pick the triggering geofence and a location to report. The transition then updates the shared
 * LocationFixService.geofences collection and the beacon sleep state in State, and queues a
 * network notification through ExecutorUtil. An entry is notified at once only when
 * Config.dwellSeconds is 0; otherwise the dwell transition sends that notification. Every valid
 * transition is finally sent as a device log entry and written to the console log.
 */
package com.nortafen.m2m.internal.geofence.locations;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.nortafen.m2m.R;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.IBeaconConsumerService;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.LocationNotifyExitNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyNetTask;

import java.util.ArrayList;
import java.util.List;

public class LocationStateIntentService extends IntentService
{
	/**
	 * Follows the "inmarket." plus simple class name pattern; this tag is not listed in
	 * Log.tagLevels, so LogI.isLoggable treats it as VERBOSE.
	 */
	protected static final String TAG = "inmarket." + LocationStateIntentService.class.getSimpleName();
	
	public LocationStateIntentService()
    {
        // IntentService uses this name for its worker thread.
        super(LocationStateIntentService.TAG);       
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs first so the State and Config calls later in this method work with the current
        // application context.
        State.getInstance().updateContext(getApplicationContext());
        
    	// First check for errors
    	GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
    	if (geofencingEvent.hasError())
    	{
    		// Get the error code with a static method
            String errorMessage = Util.getErrorString(this, geofencingEvent.getErrorCode());
            // After an error nothing else runs: no state change, no notification and no device log
            // entry.
            Log.consoleLogger.errorMessage(TAG, errorMessage);
            return;
    	}

    	// Get the transition type.
    	int geofenceTransition = geofencingEvent.getGeofenceTransition();

    	// When State has no last location, loc stays null, and the tasks below send a fallback
    	// location marked isFallbackLocation.
    	IMLocation loc = null;
        if(State.getInstance().getLastLocation() != null)
        {
        	loc = new IMLocation(State.getInstance().getLastLocation());
        }
        
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        Geofence triggeringGeofence = null;
        StringBuilder sb = new StringBuilder();
        IMLocation resolvedLoc;
        if(loc != null)
        {
            // Util.resolveLocation maps the last location to a known location; a triggering
            // geofence is picked when its request id, parsed as a long, equals that locationId,
            // and a non-numeric id makes Long.valueOf throw NumberFormatException. Every id is
            // collected into sb, so ids 12 and 15 give " Loc:12 Loc:15".
            resolvedLoc = Util.resolveLocation(LocationStateIntentService.this, loc);
        	for (Geofence geofence : triggeringGeofences) {
        		sb.append(" Loc:");
        		sb.append(geofence.getRequestId());
                if(resolvedLoc.locationId == Long.valueOf(geofence.getRequestId()).longValue())
                {
                	triggeringGeofence = geofence;
                }
        	}
        }
        else
        {
        	// Without a last location the first triggering geofence is taken and no ids are
        	// collected, so logTrigGeoId is an empty string.
        	triggeringGeofence = triggeringGeofences.get(0);
        	resolvedLoc = null;
        }
        
        // Fallback order is the resolved location, then the event's triggering location, then a
        // point at latitude 0, longitude 0 with provider "DefaultLocation"; the tasks only use
        // resolvedLoc when loc is null.
        if(resolvedLoc == null)
        {
        	if(geofencingEvent.getTriggeringLocation()!=null)
            {
            	resolvedLoc = new IMLocation(geofencingEvent.getTriggeringLocation());            	
            }
            else
            {
            	Location defaultLocation = new Location("DefaultLocation");
                defaultLocation.setLatitude(0);
                defaultLocation.setLongitude(0);
    			resolvedLoc = new IMLocation(defaultLocation);
            }
        }
        
        String logTrigGeoId = sb.toString();
        Log.consoleLogger.debug(TAG, "geofence List String:-" + logTrigGeoId);

		M2MSvcConfig.load(getApplicationContext());
		Config cfg =   Config.getInstance(this);
    	Context ctx = getApplicationContext();
    	State sobj = State.getInstance();
    	// Transition types: 1 = enter, 2 = exit, 4 = dwell
    	if ((geofenceTransition == 1)) {
			// The exit branch removes from this same shared collection, and its remaining size
			// decides the background sleep state on exit.
			LocationFixService.geofences.addAll(triggeringGeofences);
			State.BEACON_SLEEP_STATE stateObj = sobj.getSleepState();
			// In the foreground the regular sleep state is used; in the background, leaving the
			// decay state first restarts the beacon consumer service, then the state is reset for
			// being inside a geofence.
			if(State.getInstance().isForeground(this))
			{
				sobj.setSleepState(State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
			}
			else
			{
				if(stateObj == State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY)
				{
					IBeaconConsumerService.start(ctx);
				}
				sobj.setSleepState(State.BEACON_SLEEP_STATE.INSIDE_GEOFENCE_RESET_BEACON_SLEEP);
			}
            // Entry and dwell branches are exclusive on dwellSeconds: 0 notifies on entry, a
            // positive value notifies on dwell.
            if(cfg.dwellSeconds == 0){
            	String locId = null;
            	// The location id is the matched geofence, else the first triggering geofence,
            	// else null, which is only logged.
            	if(triggeringGeofence != null)
            	{
        			locId = triggeringGeofence.getRequestId();
            	}
            	else if(triggeringGeofences.size() > 0)
            	{
            		locId = triggeringGeofences.get(0).getRequestId();
            	}
            	else
            	{
            		Log.consoleLogger.debug(TAG, "LocationId is null");
            	}
                LocationNotifyNetTask task = new LocationNotifyNetTask();
                // A known last location is sent through copyAtUserLocation; otherwise the resolved
                // fallback is sent and flagged.
                if(loc != null) 
                {
                    task.location = loc.copyAtUserLocation();                    
                }
                else
                {
                    task.location = resolvedLoc;
                    task.isFallbackLocation = true;
                }
                task.locationId = locId;
        		ExecutorUtil.executeTask(task);
            }
		} else if ((geofenceTransition == 2)) {
			LocationFixService.geofences.removeAll(triggeringGeofences);
			State.BEACON_SLEEP_STATE stateObj = sobj.getSleepState();
			if(State.getInstance().isForeground(this))
			{
				sobj.setSleepState(State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
			}
			else
			{
				// In the background, geofences still in the collection keep the inside-geofence
				// state; an empty collection switches to decay.
				if(LocationFixService.geofences.size() > 0)
				{
					sobj.setSleepState(State.BEACON_SLEEP_STATE.INSIDE_GEOFENCE_RESET_BEACON_SLEEP);
				}
				else
				{
					sobj.setSleepState(State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY);
				}
			}

			// The exit notification carries a location but no locationId.
			LocationNotifyExitNetTask task = new LocationNotifyExitNetTask();
			if(loc != null) {
				task.location = loc.copyAtUserLocation();					
			} else {
				task.location = resolvedLoc;
				task.isFallbackLocation = true;
			}
			ExecutorUtil.executeTask(task);
		} else if ((geofenceTransition == 4)) {
            // Only sent when a dwell time is configured, with the same location id and location
            // rules as the entry branch.
            if(cfg.dwellSeconds > 0){
            	String locId = null;
            	if(triggeringGeofence != null)
            	{
        			locId = triggeringGeofence.getRequestId();
            	}
            	else if(triggeringGeofences.size() > 0)
            	{
            		locId = triggeringGeofences.get(0).getRequestId();
            	}
            	else
            	{
            		Log.consoleLogger.debug(TAG, "LocationId is null");
            	}
                LocationNotifyNetTask task = new LocationNotifyNetTask();
                if(loc != null) 
                {
                    task.location = loc.copyAtUserLocation();
                } 
                else 
                {
                    task.location = resolvedLoc;
                    task.isFallbackLocation = true;
                }
                task.locationId = locId;
        		ExecutorUtil.executeTask(task);
            }
		} else {
			// The unknown transition code is formatted into the resource string.
			Log.consoleLogger.errorMessage(TAG, this.getString(R.string.geofence_transition_invalid_type,
					new Object[] { Integer.valueOf(geofenceTransition) }));
		}
    	
        // Only the three known codes produce a device log entry, which gets the event name and the
        // collected id string.
        if ((geofenceTransition == 1) ||
        		(geofenceTransition == 2) ||
        		(geofenceTransition == 4))
        {
	        // Create an explanatory message.
	        String geofenceTransitionDetails = describeTransition(this, geofenceTransition, triggeringGeofences);
	        String transitioName = transitionEventName(geofenceTransition);
	        
	        // dispatch an 'm2m' log message
	        M2MServiceUtil.sendDeviceLogEntry(getApplicationContext(), transitioName, logTrigGeoId);
	        
	        // Log the transition details.
	        Log.consoleLogger.debug(TAG, geofenceTransitionDetails);
        }
        else
        {
          // Log the error.
          Log.consoleLogger.errorMessage(TAG, getString(R.string.geofence_transition_invalid_type,
				new Object[] { geofenceTransition }));
        }
    }
    
    /**
     * Maps a transition code to its device log event name; any other code yields "unknow-event".
     */
    private String transitionEventName(int transition)
    {
    	String tName = "unknow-event";
    	switch (transition) {
		case 1:
			tName = "geo-region-entry";
			break;
		case 2:
			tName = "geo-region-exit";
			break;
		case 4:
			tName = "geo-dwell";
			break;
		}
    	return tName;
    }
    
    /**
     * Builds the console text from the label and the joined ids, e.g. a dwell with dwellSeconds
     * 300 and ids "12" and "15" gives the dwelled label plus " for 300 seconds: 12, 15".
     */
    private String describeTransition(Context context, int geofenceTransition, List<Geofence> triggeringGeofences)
    {
    	Config cfg = Config.getInstance(context);
    	String geofenceTransitionString = getTransitionLabel(geofenceTransition);
    	// The dwell case is found by comparing against the dwelled label string, not the
    	// transition code.
    	if(geofenceTransitionString.equalsIgnoreCase(getString(R.string.geofence_transition_dwelled)))
    	{
    		geofenceTransitionString += (" for " + cfg.dwellSeconds + " seconds");
    	}
        // Get the Ids of each geofence that was triggered.
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<String>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ",  triggeringGeofencesIdsList);

        return geofenceTransitionString + ": " + triggeringGeofencesIdsString;
    }
    
    /**
     * Returns the localized label for enter, exit or dwell, and the unknown-transition string for
     * any other code.
     */
    private String getTransitionLabel(int type)
    {
    	String string = "";
    	switch (type) {
		case 1:
			string = this.getString(R.string.geofence_transition_entered);
			break;
		case 2:
			string = this.getString(R.string.geofence_transition_exited);
			break;
			
		case 4:
			string = this.getString(R.string.geofence_transition_dwelled);
			break;
		
		default:
			string = this.getString(R.string.unknown_geofence_transition);
			break;
			
		}
    	return string;
    }
}
