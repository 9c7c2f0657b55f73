/*
 * Keeps, for the whole app, the list of ranged regions and a single Bluetooth LE scan started with
 * the first ranging request. Each advertisement the scan callback delivers is parsed by
 * IBeacon.fromScanData, matched against a copy of the ranged regions, and handed to the
 * RangeNotifier on the main thread, one post per matching region. stopRangingAll clears every
 * region and stops the scan.
 */
package com.nortafen.m2m.internal.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ranges iBeacons with a Bluetooth LE scan while at least one region is ranged; each
 * advertisement of a ranged region goes to the RangeNotifier on the main thread.
 */
public class IBeaconManager {
    /**
     * Set by the first getInstanceForApplication call; later calls return it and ignore their
     * context.
     */
    private static IBeaconManager instance;

    private final Context context;
    private final List<Region> rangedRegions = new ArrayList<Region>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RangeNotifier rangeNotifier;
    /**
     * True only after startLeScan reported success, so a failed start is tried again on the next
     * startRangingBeaconsInRegion.
     */
    private boolean scanning;

    /**
     * A single callback object, because stopLeScan has to receive the same one that was passed to
     * startLeScan.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onScan(device != null ? device.getAddress() : null, rssi, scanRecord);
        }
    };

    protected IBeaconManager(Context context) {
        // The application context is kept so the singleton holds on to no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new IBeaconManager(context);
        }
        return instance;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * True when Bluetooth is on; throws BleNotAvailableException when the device has no LE.
     */
    public boolean checkAvailability() throws BleNotAvailableException {
        // A missing LE feature and a missing adapter both throw; an adapter that is present but
        // switched off returns false.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            throw new BleNotAvailableException("Bluetooth not supported by this device");
        }
        return adapter.isEnabled();
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        this.rangeNotifier = notifier;
    }

    public synchronized List<Region> getRangedRegions() {
        return new ArrayList<Region>(rangedRegions);
    }

    public synchronized void startRangingBeaconsInRegion(Region region) {
        // Regions compare by uniqueId, so when an equal region is already ranged it is kept and
        // the new one is not added.
        if (!rangedRegions.contains(region)) {
            rangedRegions.add(region);
        }
        if (!scanning) {
            BluetoothAdapter adapter = adapter();
            if (adapter != null) {
                scanning = adapter.startLeScan(scanCallback);
            }
        }
    }

    public synchronized void stopRangingAll() {
        rangedRegions.clear();
        stopScan();
    }

    private void stopScan() {
        if (scanning) {
            BluetoothAdapter adapter = adapter();
            if (adapter != null) {
                adapter.stopLeScan(scanCallback);
            }
            scanning = false;
        }
    }

    /**
     * Runs on the scan callback's thread; iterating the copy from getRangedRegions lets regions
     * change meanwhile. A record that is not an iBeacon is dropped.
     */
    void onScan(String address, int rssi, byte[] scanRecord) {
        final IBeacon beacon = IBeacon.fromScanData(scanRecord, rssi, address);
        if (beacon == null) {
            return;
        }
        for (final Region region : getRangedRegions()) {
            if (region.matchesIBeacon(beacon)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The notifier is read when the post runs, so one set or cleared after the
                        // scan still applies.
                        RangeNotifier notifier = rangeNotifier;
                        if (notifier != null) {
                            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
                        }
                    }
                });
            }
        }
    }
}
