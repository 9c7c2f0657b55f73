/*
 * Runs Bluetooth discovery in timed rounds and turns each round's results into one
 * BluetoothEventData for every registered callback. start registers the ACTION_FOUND receiver and
 * starts a round, and each round posts this runnable on the handler scanTimeMs later. When run
 * fires, it cancels discovery, takes a copy of the found devices, notifies the callbacks and
 * starts the next round. The isStarted flag and foundDevices are shared between the receiver, run
 * and start/stop, and access to them is synchronized on this. For example, with scanTimeMs 12000,
 * rounds end at 12 s, 24 s and so on until stop removes the pending post.
 */
package com.talvato.android.quinoa.lib.components.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans for Bluetooth devices in rounds of scanTimeMs. The devices found in a round are recorded
 * as one event when the round ends (this runnable), then the next round starts.
 */
public class BluetoothRunnableEventProducer implements Runnable, IControlComponentSourceEventProducers {

    private static final Tracer TRACER = new Tracer("BluetoothRunnableEventProducer");

    /**
     * Callbacks are called in the order they were added; removal drops the first equal entry.
     */
    private final List<IRecordEventData> callbacks = new ArrayList<>();
    private final BluetoothAdapter bluetoothAdapter;
    private final QuinoaContext quinoaContext;
    private final AppContext appContext;
    private final Handler handler;
    private final int scanTimeMs;
    /**
     * Collects the current round's devices; as a set, a device reported twice in one round counts
     * once, as far as BluetoothDeviceEventDetail's equality allows.
     */
    private final Set<BluetoothDeviceEventDetail> foundDevices = new HashSet<>();
    /**
     * Read and written under the lock in start, stop, run and onDeviceFound; it is what lets late
     * broadcasts and a pending run see that collection has stopped.
     */
    private boolean isStarted = false;

    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // ACTION_FOUND intents without a device extra are skipped.
            if (device != null) {
                onDeviceFound(device);
            }
        }
    };

    public BluetoothRunnableEventProducer(BluetoothAdapter bluetoothAdapter, QuinoaContext quinoaContext,
                                          AppContext appContext, Handler handler, int scanTimeMs) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.quinoaContext = quinoaContext;
        this.appContext = appContext;
        this.handler = handler;
        this.scanTimeMs = scanTimeMs;
    }

    @Override
    public void addCallback(IRecordEventData eventCallback) {
        callbacks.add(eventCallback);
    }

    @Override
    public void removeCallback(IRecordEventData eventCallback) {
        callbacks.remove(eventCallback);
    }

    @Override
    public synchronized void start(QuinoaContext context) {
        // A second start while already started does nothing, so the receiver is not registered
        // twice.
        if (!isStarted) {
            isStarted = true;
            TRACER.trace("Start");
            // The receiver is registered before discovery begins, so devices found right away
            // still reach onDeviceFound.
            quinoaContext.registerReceiver(deviceFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            startScan();
        }
    }

    @Override
    public synchronized void stop(QuinoaContext context) {
        if (isStarted) {
            isStarted = false;
            TRACER.trace("Stop");
            // Drops the pending end-of-round post, so no further round is recorded or started
            // after stop.
            handler.removeCallbacks(this);
            bluetoothAdapter.cancelDiscovery();
            quinoaContext.unregisterReceiver(deviceFoundReceiver);
            // Clears the partial round, so a later start begins with an empty set.
            foundDevices.clear();
        }
    }

    /**
     * Ends a scan round: records what was found and starts the next round.
     */
    @Override
    public void run() {
        Set<BluetoothDeviceEventDetail> devices;
        // The copy and clear happen under the lock so a device found meanwhile lands in either
        // this round or the next, not lost between them.
        synchronized (this) {
            if (!isStarted) {
                return;
            }
            bluetoothAdapter.cancelDiscovery();
            devices = new HashSet<>(foundDevices);
            foundDevices.clear();
        }

        BluetoothEventData eventData = new BluetoothEventData(new Date(), devices);
        // Callbacks run outside the lock, so a callback that calls stop or start does not block on
        // this producer.
        for (IRecordEventData callback : callbacks) {
            callback.onEventOccured(this, eventData);
        }

        synchronized (this) {
            // Checked again because stop may have run while the callbacks were being notified;
            // without it a stopped producer would start another round.
            if (isStarted) {
                startScan();
            }
        }
    }

    private void startScan() {
        try {
            // A false or refused startDiscovery only traces; the round timer is still posted, so
            // the next round tries again.
            if (!bluetoothAdapter.startDiscovery()) {
                TRACER.traceWarning("Bluetooth discovery did not start");
            }
        } catch (SecurityException e) {
            TRACER.traceError(e);
        }
        // Schedules run to end this round after scanTimeMs.
        handler.postDelayed(this, scanTimeMs);
    }

    private synchronized void onDeviceFound(BluetoothDevice device) {
        // Broadcasts arriving after stop are ignored rather than filling the cleared set.
        if (!isStarted) {
            return;
        }
        try {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            foundDevices.add(new BluetoothDeviceEventDetail(device.getName(), device.getAddress(),
                    device.getBondState(),
                    bluetoothClass != null ? bluetoothClass.getDeviceClass() : 0,
                    bluetoothClass != null ? bluetoothClass.getMajorDeviceClass() : 0,
                    device.getType()));
        } catch (SecurityException e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.BLUETOOTH;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "Bluetooth";
    }

    @Override
    public String toString() {
        return "BluetoothRunnableEventProducer{" +
                "callbacks=" + callbacks +
                ", appContext=" + appContext +
                ", scanTimeMs=" + scanTimeMs +
                ", isStarted=" + isStarted +
                '}';
    }
}
