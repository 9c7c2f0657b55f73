/*
 * Drives a repeating cycle of beacon ranging and sleeping as a started service. Each step is a
 * startService intent, and two AlarmManager alarms chain the steps. range starts ranging over
 * every beacon and sets RANGE_ALARM for the session length; when that alarm fires, onReceive sends
 * SLEEP. sleep stops ranging, reports wild beacons and sets SLEEP_ALARM for an interval from
 * sleepSeconds, and that alarm sends RANGE again. Ranging results arrive in
 * didRangeBeaconsInRegion, which passes known beacons to onKnownBeacon and gathers the rest until
 * the next sleep.
 */
package com.nortafen.m2m.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.SystemClock;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.M2MListener;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.CheckInNetTask;
import com.nortafen.m2m.internal.network.GetCheckInLocationNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyWildNetTask;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeaconManager;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.RangeNotifier;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.Region;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.service.MonitorState;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beacon monitoring: ranges for monitorSessionTime seconds, then sleeps (monitorSleepInterval,
 * growing by monitorPercentageDecay up to monitorMaxSleepInterval while the beacon sleep state
 * decays), over and over, driven by AlarmManager. A known beacon (a proximity uuid or beacon of
 * the config) that comes into range is reported to the app (onDetection) and to the server,
 * whose reply may carry actions; beacons of other uuids are reported as wild after each session.
 */
public class IBeaconConsumerService extends Service implements RangeNotifier {
    public static final String TAG = "inmarket." + IBeaconConsumerService.class.getSimpleName();

    /** Ends a sleep: ranging starts again. */
    public static final int SLEEP_ALARM = 1;
    /** Ends a ranging session: the service sleeps. */
    public static final int RANGE_ALARM = 2;

    /**
     * Actions of the intents the service handles, prefixed with the class name.
     */
    static final String ACTION_START = IBeaconConsumerService.class.getName() + ".START";
    static final String ACTION_REFRESH = IBeaconConsumerService.class.getName() + ".REFRESH";
    static final String ACTION_STOP = IBeaconConsumerService.class.getName() + ".STOP";
    static final String ACTION_RANGE = IBeaconConsumerService.class.getName() + ".RANGE";
    static final String ACTION_SLEEP = IBeaconConsumerService.class.getName() + ".SLEEP";

    /**
     * A region with no uuid, major or minor, passed to ranging so that any beacon in range is
     * reported.
     */
    private static final Region ALL_BEACONS = new Region("m2m-all-beacons", null, null, null);

    /**
     * Shares the name State with the SDK-wide com.nortafen.m2m.internal.State, so this class
     * refers to that one by its full name.
     */
    public enum State {
        STOPPED, RANGING, SLEEPING;

        public boolean isRunning() {
            return this != STOPPED;
        }
    }

    /**
     * Volatile because the service writes it on the main thread while getState is public and
     * static and may be read from other threads.
     */
    private static volatile State state = State.STOPPED;

    /**
     * One MonitorState per known beacon key, created on first sighting. Neither sleeping nor
     * stopping clears this map, so entries last as long as this service instance.
     */
    private final Map<String, MonitorState> inRange = new HashMap<String, MonitorState>();
    /**
     * Wild beacons seen in the current session, keyed like inRange; insertion order keeps them in
     * first-seen order when reported.
     */
    private final Map<String, IBeacon> wildBeacons = new LinkedHashMap<String, IBeacon>();
    /**
     * When each wild key was last sent, in epoch milliseconds, for the cooldown check.
     */
    private final Map<String, Long> wildReported = new HashMap<String, Long>();

    public static State getState() {
        return state;
    }

    public static void start(Context context) {
        send(context, ACTION_START);
    }

    public static void refresh(Context context) {
        send(context, ACTION_REFRESH);
    }

    public static void stop(Context context) {
        send(context, ACTION_STOP);
    }

    /**
     * Every command, including those from alarms, goes through startService, which creates the
     * service if it is not running.
     */
    static void send(Context context, String action) {
        Intent intent = new Intent(context, IBeaconConsumerService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Checks in at a place with the current location (see M2MBeaconMonitor.checkIn).
     */
    public static void checkIn(final Context context, final String placeId, final M2MListener listener) {
        // Waits for a location fix, bounded by the configured refresh timeout, and then starts the
        // check-in with that location.
        LocationFixService.requestLocation(context, M2MSvcConfig.load(context).getRefreshLocationTimeout(),
                new LocationFixService.LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        M2MServiceUtil.startCheckIn(new CheckInNetTask(), placeId, listener, location);
                    }
                });
    }

    /**
     * The offers around the current location (see M2MBeaconMonitor.getAvailableOpps).
     */
    public static void fetchAvailableOpps(final Context context, final M2MListener listener) {
        LocationFixService.requestLocation(context, M2MSvcConfig.load(context).getRefreshLocationTimeout(),
                new LocationFixService.LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        M2MServiceUtil.handleLocationCheckIn(new GetCheckInLocationNetTask(), listener, location);
                    }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        com.nortafen.m2m.internal.State.getInstance().updateContext(this);
        // A null intent or action is treated as START; the system passes a null intent when it
        // restarts a sticky service.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : ACTION_START;
        Log.debug(TAG, "onStartCommand " + action + " in state " + state);
        // The SDK context is set just above, so isStarted can read the config even in a process
        // where initApplication has not run. A stop request, or an SDK that is stopped or has no
        // application uuid, ends the cycle; START_NOT_STICKY keeps the system from restarting the
        // service.
        if (ACTION_STOP.equals(action) || !M2MBeaconMonitor.isStarted()) {
            stopMonitoring();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_SLEEP.equals(action)) {
            sleep();
        } else if (ACTION_START.equals(action) || ACTION_RANGE.equals(action) || state != State.RANGING) {
            range();
        }
        // STICKY lets the system recreate the service after it is killed; that restart arrives
        // with a null intent and begins ranging.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels both alarms, since a pending alarm would start the service again.
        stopMonitoring();
        super.onDestroy();
    }

    private void range() {
        M2MSvcConfig config = M2MSvcConfig.load(this);
        IBeaconManager manager = IBeaconManager.getInstanceForApplication(this);
        manager.setRangeNotifier(this);
        manager.startRangingBeaconsInRegion(ALL_BEACONS);
        state = State.RANGING;
        com.nortafen.m2m.internal.State.getInstance().setLastBeaconTime(System.currentTimeMillis());
        // Drops a pending wake-up from an earlier sleep so it cannot start ranging again in the
        // middle of this session.
        AlarmManagerSchedulerAndReceiver.cancel(this, SLEEP_ALARM);
        // At least one second, so a session time of 0 or below still ends through RANGE_ALARM.
        AlarmManagerSchedulerAndReceiver.schedule(this, RANGE_ALARM, Math.max(1, config.getMonitorSessionTime()));
    }

    private void sleep() {
        IBeaconManager.getInstanceForApplication(this).stopRangingAll();
        com.nortafen.m2m.internal.State appState = com.nortafen.m2m.internal.State.getInstance();
        appState.setLastSleepTime(System.currentTimeMillis());
        state = State.SLEEPING;
        // Wild beacons are sent at the end of each session, after ranging has stopped adding to
        // them.
        reportWildBeacons();
        // The interval uses the sleep count from before the increment on the next line.
        int secs = sleepSeconds(M2MSvcConfig.load(this), appState);
        appState.incrementSleepCount();
        Log.debug(TAG, "sleeping " + secs + " s");
        // The next ranging session starts from this alarm.
        AlarmManagerSchedulerAndReceiver.schedule(this, SLEEP_ALARM, secs);
    }

    private void stopMonitoring() {
        IBeaconManager.getInstanceForApplication(this).stopRangingAll();
        AlarmManagerSchedulerAndReceiver.cancel(this, SLEEP_ALARM);
        AlarmManagerSchedulerAndReceiver.cancel(this, RANGE_ALARM);
        state = State.STOPPED;
    }

    /**
     * The regular interval; while the sleep state decays it grows by the decay percentage per
     * sleep, up to the maximum. A reset inside a geofence starts the count again.
     */
    static int sleepSeconds(M2MSvcConfig config, com.nortafen.m2m.internal.State appState) {
        int base = config.getMonitorSleepInterval();
        switch (appState.getSleepState()) {
            case BEACON_SLEEP_DECAY:
                // With decay the interval is base × (1 + percent/100) raised to (count − 1),
                // capped at the maximum. For example, base 60, 50 percent and count 3 give 60 ×
                // 1.5² = 135, so a maximum of 120 returns 120.
                double grown = base * Math.pow(1.0 + config.getMonitorPercentageDecay() / 100.0, appState.getSleepCount() - 1);
                return (int) Math.min(grown, config.getMonitorMaxSleepInterval());
            // Resets the sleep count, so growth starts over the next time the state decays.
            case INSIDE_GEOFENCE_RESET_BEACON_SLEEP:
                appState.resetSleepCount();
                return base;
            default:
                // Any other sleep state uses the regular interval unchanged.
                return base;
        }
    }

    /**
     * Identifies a beacon within this service by its uuid, major and minor joined with colons.
     */
    private static String key(IBeacon beacon) {
        return beacon.getProximityUuid() + ":" + beacon.getMajor() + ":" + beacon.getMinor();
    }

    private static boolean isKnown(M2MSvcConfig config, IBeacon beacon) {
        // A uuid listed in the config makes any major and minor known; otherwise uuid, major and
        // minor must all match a configured beacon. Uuids are compared ignoring case.
        for (String uuid : config.getProximityUuids()) {
            if (uuid.equalsIgnoreCase(beacon.getProximityUuid())) {
                return true;
            }
        }
        for (IBeacon b : config.getBeaconsList()) {
            if (b.getProximityUuid() != null && b.getProximityUuid().equalsIgnoreCase(beacon.getProximityUuid())
                    && b.getMajor() == beacon.getMajor() && b.getMinor() == beacon.getMinor()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeacon> beacons, Region region) {
        M2MSvcConfig config = M2MSvcConfig.load(this);
        for (com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeacon ranged : beacons) {
            // Each ranged beacon is copied into the SDK's own IBeacon and stamped with the time of
            // this callback.
            IBeacon beacon = new IBeacon(ranged);
            beacon.setTimestamp(System.currentTimeMillis());
            String key = key(beacon);
            if (isKnown(config, beacon)) {
                MonitorState monitor = inRange.get(key);
                if (monitor == null) {
                    monitor = new MonitorState();
                    inRange.put(key, monitor);
                }
                // The app and the server hear of a beacon only when markInside returns true, not
                // on every ranging callback.
                if (monitor.markInside()) {
                    onKnownBeacon(beacon, ranged.getAccuracy());
                }
            } else {
                IBeacon seen = wildBeacons.get(key);
                if (seen != null) {
                    // A repeat sighting within the session only raises the count on the first
                    // stored copy, which keeps its original timestamp.
                    seen.setCount(seen.getCount() + 1);
                } else {
                    wildBeacons.put(key, beacon);
                }
            }
        }
    }

    private void onKnownBeacon(IBeacon beacon, double accuracy) {
        Log.debug(TAG, "known beacon in range " + beacon);
        JSONObject detection = new JSONObject();
        // JSONObject.put throws only for a non-finite number; in that case the error is logged and
        // the partly filled object is still sent.
        try {
            detection.put("proximity_uuid", beacon.getProximityUuid());
            detection.put("major", beacon.getMajor());
            detection.put("minor", beacon.getMinor());
            detection.put("rssi", beacon.getRssi());
            detection.put("tx_power", beacon.getTxPower());
            detection.put("accuracy", accuracy);
        } catch (JSONException e) {
            Log.error(TAG, "detection", e);
        }
        M2MServiceUtil.notifyDetection(detection);
        // Each known beacon gets its own notify task, run on the pool rather than on the service's
        // thread.
        IBeaconNotifyNetTask task = new IBeaconNotifyNetTask();
        task.beacons.add(beacon);
        ExecutorUtil.execute(task);
    }

    /**
     * Sends the wild beacons of the session that were not reported within the feral cooldown.
     */
    private void reportWildBeacons() {
        if (wildBeacons.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The cooldown is configured in seconds: 300 gives 300000 ms, so a key sent at time t is
        // skipped until t + 300000.
        long cooldown = M2MSvcConfig.load(this).getFeralBeaconCooldown() * 1000L;
        IBeaconNotifyWildNetTask task = new IBeaconNotifyWildNetTask();
        for (Map.Entry<String, IBeacon> e : wildBeacons.entrySet()) {
            Long last = wildReported.get(e.getKey());
            // Beacons skipped here are not kept for later, because the session map is cleared
            // below whether or not they were sent.
            if (last == null || now - last >= cooldown) {
                wildReported.put(e.getKey(), now);
                task.beacons.add(e.getValue());
            }
        }
        wildBeacons.clear();
        // No task is started when every wild beacon is still within its cooldown.
        if (!task.beacons.isEmpty()) {
            ExecutorUtil.execute(task);
        }
    }

    /**
     * Wakes the service through AlarmManager: SLEEP_ALARM starts ranging, RANGE_ALARM sends it
     * to sleep.
     */
    public static class AlarmManagerSchedulerAndReceiver extends BroadcastReceiver {
        static final String ACTION_ALARM = IBeaconConsumerService.class.getName() + ".ALARM";

        public AlarmManagerSchedulerAndReceiver() {
        }

        public static void schedule(Context context, int alarm, int secs) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Elapsed-realtime wake-up alarms count time while the device sleeps and wake it when
            // they fire. secs × 1000L is computed as a long so large values do not overflow int.
            // Setting an alarm again with an equal PendingIntent replaces the earlier one.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + secs * 1000L,
                    pendingIntent(context, alarm));
        }

        static void cancel(Context context, int alarm) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent(context, alarm));
        }

        private static PendingIntent pendingIntent(Context context, int alarm) {
            Intent intent = new Intent(context, AlarmManagerSchedulerAndReceiver.class);
            intent.setAction(ACTION_ALARM);
            intent.putExtra("alarm", alarm);
            // The alarm number is used as the request code, which keeps the two PendingIntents
            // apart because extras are ignored when intents are matched. UPDATE_CURRENT refreshes
            // the extra.
            return PendingIntent.getBroadcast(context.getApplicationContext(), alarm, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_ALARM.equals(intent.getAction())) {
                int alarm = intent.getIntExtra("alarm", 0);
                // SLEEP_ALARM leads to ranging; RANGE_ALARM, or a missing extra read as 0, leads
                // to sleep.
                send(context, alarm == SLEEP_ALARM ? ACTION_RANGE : ACTION_SLEEP);
            }
        }
    }
}
