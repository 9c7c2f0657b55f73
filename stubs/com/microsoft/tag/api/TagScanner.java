// Stand-in for the Microsoft Tag reader SDK (service retired): no tag is ever recognised.
package com.microsoft.tag.api;

import android.content.Context;

/** Scans frames for tags; the lookup service is gone, so every scan ends with NO_TAG_FOUND. */
public class TagScanner {
    private static String latestExperienceURI;
    private ScanListener listener;

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void scanFromFrame(Image image, Context context) {
        if (listener != null) {
            listener.onComplete(CompletionStatus.NO_TAG_FOUND, null, null);
        }
    }

    public static String getLatestExperienceURI() {
        return latestExperienceURI;
    }
}
