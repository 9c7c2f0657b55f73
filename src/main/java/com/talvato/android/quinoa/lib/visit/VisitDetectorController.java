/*
 * Forwards a start request, with its config and force flag, to the VisitDetector it was given;
 * VisitDetector.start() decides whether a running detector starts again.
 */
package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

/**
 * Starts the visit detector with the current config.
 */
public class VisitDetectorController {

    private final VisitDetector visitDetector;

    public VisitDetectorController(VisitDetector visitDetector) {
        this.visitDetector = visitDetector;
    }

    public void startVisitDetector(SensorConfigSettings config, boolean force) {
        visitDetector.start(config, force);
    }
}
