package com.nortafen.m2m.internal.radiusnetworks.ibeacon;

import java.util.Locale;

/**
 * One iBeacon advertisement: proximity uuid, major, minor, the calibrated tx power and the rssi
 * it was received with.
 */
public class IBeacon {
    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;
    private final String bluetoothAddress;

    public IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi, String bluetoothAddress) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.bluetoothAddress = bluetoothAddress;
    }

    /**
     * Reads the Apple iBeacon manufacturer data (0x4C 0x00 0x02 0x15, uuid, major, minor, tx
     * power) out of a raw LE advertisement; null when the record is not an iBeacon.
     */
    public static IBeacon fromScanData(byte[] scanData, int rssi, String bluetoothAddress) {
        if (scanData == null) {
            return null;
        }
        for (int i = 0; i + 25 <= scanData.length; i++) {
            if ((scanData[i] & 0xff) == 0x4c && scanData[i + 1] == 0x00 && scanData[i + 2] == 0x02 && scanData[i + 3] == 0x15) {
                StringBuilder hex = new StringBuilder();
                for (int j = i + 4; j < i + 20; j++) {
                    hex.append(String.format(Locale.US, "%02x", scanData[j] & 0xff));
                }
                String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                        + hex.substring(16, 20) + "-" + hex.substring(20, 32);
                int major = ((scanData[i + 20] & 0xff) << 8) | (scanData[i + 21] & 0xff);
                int minor = ((scanData[i + 22] & 0xff) << 8) | (scanData[i + 23] & 0xff);
                int txPower = scanData[i + 24];
                return new IBeacon(uuid, major, minor, txPower, rssi, bluetoothAddress);
            }
        }
        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Rough distance in meters from rssi and tx power.
     */
    public double getAccuracy() {
        if (rssi == 0) {
            return -1.0;
        }
        double ratio = rssi * 1.0 / txPower;
        return ratio < 1.0 ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    @Override
    public String toString() {
        return proximityUuid + " " + major + " " + minor + " rssi " + rssi;
    }
}
