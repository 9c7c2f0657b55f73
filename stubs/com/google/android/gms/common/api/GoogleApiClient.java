// Stand-in for Play services' GoogleApiClient (real name; the shrunk f under its public name, with its builder).
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient extends f {

    public interface ConnectionCallbacks extends f.b_2 {
    }

    public interface OnConnectionFailedListener extends f.c_2 {
    }

    GoogleApiClient(Context context, a_2... apis) {
        super(context, apis);
    }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        return connectionCallbacks.contains(callbacks);
    }

    public static final class Builder {
        private final Context context;
        private final List<a_2> apis = new ArrayList<a_2>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
            callbacks.add(connectionCallbacks);
            return this;
        }

        /**
         * Builds with no API added, while Play services' build throws IllegalArgumentException
         * when addApi was never called.
         */
        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, apis.toArray(new a_2[0]));
            for (ConnectionCallbacks callback : callbacks) {
                client.a(callback);
            }
            return client;
        }
    }
}
