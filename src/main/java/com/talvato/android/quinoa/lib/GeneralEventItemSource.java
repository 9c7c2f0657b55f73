/*
 * Describes the SDK's general events as an event source named "General", building their app
 * context from the app's id and version, the given config id and the stored user, third-party and
 * advertising ids.
 */
package com.talvato.android.quinoa.lib;

import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;

/**
 * The source of the SDK's own (general) events, under the given config id.
 */
public class GeneralEventItemSource implements ISourceEventData {

    static final String NAME = "General";

    private final QuinoaContext quinoaContext;
    private final int configId;

    public GeneralEventItemSource(QuinoaContext quinoaContext, int configId) {
        this.quinoaContext = quinoaContext;
        this.configId = configId;
    }

    @Override
    public AppContext getAppContext() {
        // A new UserDataManager per call, so the ids are read afresh each time the app context is
        // asked for.
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        return new AppContext.Builder(configId, quinoaContext.getAppId(), quinoaContext.getAppVersion(),
                userDataManager.getUserId(), ParentEventTypes.GENERAL)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                .build();
    }

    @Override
    public String getName() {
        return NAME;
    }
}
