package com.nortafen.m2m.internal.actions;

/**
 * An action object could not be turned into its handler.
 */
public class ActionHandlerFactoryException extends Exception {
    public ActionHandlerFactoryException(String message) {
        super(message);
    }

    public ActionHandlerFactoryException(Throwable cause) {
        super(cause);
    }
}
