// Stand-in for the Microsoft Tag reader SDK (service retired): no tag is ever recognised.
package com.microsoft.tag.api;

/** Callbacks of one tag scan. */
public interface ScanListener {
    void onTagDetected(Area area, Object state);

    void onAssociatedTag(String associatedTag, Object state);

    void onReadyToLaunch(TagLauncher launcher, Object state);

    void onComplete(CompletionStatus status, Throwable exception, Object state);
}
