package com.talvato.android.quinoa.lib.components;

/**
 * Thrown by a builder when the device or the granted permissions can't serve the component.
 */
public class UnableToBuildEventProducerException extends RuntimeException {
    public UnableToBuildEventProducerException(String message) {
        super(message);
    }
}
