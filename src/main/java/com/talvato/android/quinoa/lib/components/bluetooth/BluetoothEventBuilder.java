/*
 * Builds the Bluetooth event producer from a config section after a fixed series of checks.
 * scanTimeMs must be present and positive, a default adapter must exist, Bluetooth permissions
 * must be granted, and the adapter must be enabled. Config errors throw a plain RuntimeException,
 * while device or permission problems throw UnableToBuildEventProducerException. A
 * BluetoothRunnableEventProducer is created only when every check passes.
 */
package com.talvato.android.quinoa.lib.components.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import com.talvato.android.quinoa.lib.PermissionChecker;
import com.talvato.android.quinoa.lib.PermissionUtils;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

public class BluetoothEventBuilder implements IBuildSensorEventComponents {
    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection,
            AppContext appContext,
            QuinoaContext context) {
        Long scanTimeMs = configSection.getLongValue("scanTimeMs");
        if (scanTimeMs == null) {
            throw new RuntimeException("The config key scanTimeMs must be present");
        }

        if (scanTimeMs <= 0) {
            throw new RuntimeException("scanTimeMs must be greater than zero");
        }

        // The adapter is checked before permissions, so a device without Bluetooth reports lack of
        // support even when permissions are also missing.
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // If there are no Bluetooth adapters
        if (bluetoothAdapter == null) {
            throw new UnableToBuildEventProducerException("Bluetooth is not supported by the device");
        }

        // If Bluetooth permissions are not granted
        PermissionChecker permissionChecker = getPermissionChecker();
        if (!permissionChecker.isBluetoothGranted(context.getContext())) {
            throw new UnableToBuildEventProducerException("Bluetooth and Bluetooth Admin permissions are required for this component");
        }

        // If the Bluetooth adapter is not enabled
        if (!bluetoothAdapter.isEnabled()) {
            throw new UnableToBuildEventProducerException("Could not collect data from Bluetooth since it is not enabled");
        }

        // The no-argument Handler binds to the calling thread's Looper, so build must run on a
        // thread that has one. The scan time is narrowed to int for the producer.
        return new BluetoothRunnableEventProducer(bluetoothAdapter,
                context,
                appContext,
                new Handler(),
                scanTimeMs.intValue());
    }

    /**
     * These package-private hooks let code in this package substitute the adapter and the
     * permission checker.
     */
    BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    PermissionChecker getPermissionChecker() {
        return new PermissionChecker(new PermissionUtils(), false);
    }
}
