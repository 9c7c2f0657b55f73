package com.talvato.android.quinoa.lib.components;

/**
 * Thrown by a builder when its config section holds no usable value.
 */
public class ConfigurationInvalidException extends RuntimeException {
    public ConfigurationInvalidException(String message) {
        super(message);
    }
}
