package com.nortafen.m2m.internal.radiusnetworks.ibeacon;

/**
 * The device has no Bluetooth LE.
 */
public class BleNotAvailableException extends RuntimeException {
    public BleNotAvailableException(String message) {
        super(message);
    }
}
