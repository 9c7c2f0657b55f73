// Stand-in for Play services' GoogleApiClient under its public name: the shrunk client f with a public Builder.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient extends f {

    public interface ConnectionCallbacks extends f.b_2 {
    }

    private final List<f.b_2> registered = new ArrayList<f.b_2>();

    GoogleApiClient(Context context, a_2... apis) {
        super(context, apis);
    }

    public boolean isConnectionCallbacksRegistered(f.b_2 callback) {
        return registered.contains(callback);
    }

    @Override
    public void a(f.b_2 callback) {
        registered.add(callback);
        super.a(callback);
    }

    @Override
    public void c(f.b_2 callback) {
        registered.remove(callback);
        super.c(callback);
    }

    public static final class Builder {
        private final Context context;
        private final List<a_2> apis = new ArrayList<a_2>();
        private final List<f.b_2> callbacks = new ArrayList<f.b_2>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, apis.toArray(new a_2[0]));
            for (f.b_2 callback : callbacks) {
                client.a(callback);
            }
            return client;
        }
    }
}
