/*
 * Creates one VisitDetector on the first build() call and returns that same object on every later
 * call, ignoring the QuinoaContext passed to those calls.
 */
package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.UserDataManager;

/**
 * Gives the process's one visit detector.
 */
public final class VisitDetectorBuilder {

    private static VisitDetector visitDetector;

    private VisitDetectorBuilder() {
    }

    public static synchronized VisitDetector build(QuinoaContext quinoaContext) {
        if (visitDetector == null) {
            // Wraps the application context rather than the caller's, so the static detector does
            // not keep an activity or service context alive.
            QuinoaContext appContext = new QuinoaContext(quinoaContext.getContext().getApplicationContext());
            visitDetector = new VisitDetector(appContext, new UserDataManager(appContext), new BadAreaLocationValidator());
        }
        return visitDetector;
    }
}
