// Stand-in for the New Relic agent: the monitoring service is not to be had here, so start() sends nothing.
package com.newrelic.agent.android;

import android.app.Application;

public final class NewRelic {
    private final String token;

    private NewRelic(String token) {
        this.token = token;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public void start(Application application) {
    }
}
