/*
 * Maps a configured level name to the set of ErrorTypes it admits. FATAL admits only fatal errors,
 * while ERROR admits both fatal and ordinary errors.
 */
package com.talvato.android.quinoa.lib.errors;

/**
 * Table of the enabled error levels, defaulting to FATAL.
 */
public enum ErrorLevel {
    FATAL(ErrorType.FATAL),
    ERROR(ErrorType.FATAL, ErrorType.ERROR);

    private ErrorType[] errorTypes;

    ErrorLevel(ErrorType... errorTypes) {
        this.errorTypes = errorTypes;
    }

    /**
     * Matching ignores case. A null or unknown name falls back to FATAL.
     */
    public static ErrorLevel getByName(String name) {
        for (ErrorLevel errorLevel : values()) {
            if (errorLevel.name().equalsIgnoreCase(name)) {
                return errorLevel;
            }
        }

        return ErrorLevel.FATAL;
    }

    /**
     * Linear scan over the few types this level allows.
     */
    public boolean isValid(ErrorType value) {
        boolean valid = false;
        for (ErrorType errorType : errorTypes) {
            if (errorType == value) {
                valid = true;
                break;
            }
        }
        return valid;
    }
}
