package com.talvato.android.quinoa.lib.components.heartbeat;

import com.talvato.android.quinoa.lib.BuildConfig;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GenericEventData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the heartbeat event: a sign that the SDK is alive, with the SDK and host app versions.
 */
public class HeartbeatEventDataBuilder {

    public BaseEventData build(QuinoaContext quinoaContext) {
        Map<String, String> details = new HashMap<>();
        details.put("sdk_version", BuildConfig.VERSION_NAME);
        details.put("app_id", quinoaContext.getAppId());
        details.put("app_version", quinoaContext.getAppVersion());
        return new GenericEventData(new Date(), EventTypes.HEARTBEAT, details);
    }
}
