package com.talvato.android.quinoa.lib.errors;

/**
 * How bad a recorded error is: its message prefix and its tag.
 */
public enum ErrorType {
    FATAL("Fatal: ", "fatal"),
    ERROR("", "error");

    private final String prefix;
    private final String tag;

    ErrorType(String prefix, String tag) {
        this.prefix = prefix;
        this.tag = tag;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getTag() {
        return tag;
    }
}
