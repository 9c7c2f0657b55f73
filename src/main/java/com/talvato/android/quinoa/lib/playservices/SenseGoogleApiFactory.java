/*
 * Hands out the Play services helpers and routes client construction through
 * getSenseGoogleApiClient, so the activity handler builds its client through this same factory
 * instance.
 */
package com.talvato.android.quinoa.lib.playservices;

import com.google.android.gms.common.api.a_2;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.playservices.activity.ActivityClientHandler;
import com.talvato.android.quinoa.lib.playservices.activity.ActivityClientHandlerV2;
import com.talvato.android.quinoa.lib.playservices.awareness.AwarenessApiHandler;
import com.talvato.android.quinoa.lib.playservices.location.LocationClientHandler;
import com.talvato.android.quinoa.lib.playservices.location.LocationClientHandlerV2;

/**
 * Factory used to obtain instances of certain Google Play Services components.
 *
 */
public class SenseGoogleApiFactory {

    /**
     * Each call starts a new handler thread named by tag; an empty apis array throws
     * RuntimeException.
     */
    public <Request> SenseGoogleApiClient<Request> getSenseGoogleApiClient(QuinoaContext quinoaContext, String tag, a_2... apis) {
        return SenseGoogleApiClient.create(quinoaContext, tag, apis);
    }

    public ActivityClientHandler getActivityClientHandler(QuinoaContext quinoaContext) {
        // Returns the singleton; the factory passed here is used only on the first call.
        return ActivityClientHandlerV2.getInstance(quinoaContext, this);
    }

    public LocationClientHandler getLocationClientHandler(QuinoaContext quinoaContext) {
        return LocationClientHandlerV2.getInstance(quinoaContext, this);
    }

    public AwarenessApiHandler getAwarenessApiHandler(QuinoaContext quinoaContext) {
        return AwarenessApiHandler.getInstance(quinoaContext, this);
    }
}
