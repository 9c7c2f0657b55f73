// Stand-in for the Microsoft Tag reader SDK (service retired): no tag is ever recognised.
package com.microsoft.tag.api;

/** How a tag scan ended. */
public enum CompletionStatus {
    ERROR, DEFAULT_EXPERIENCE, CUSTOM_EXPERIENCE, NO_EXPERIENCE, NO_TAG_FOUND, CANCELED
}
