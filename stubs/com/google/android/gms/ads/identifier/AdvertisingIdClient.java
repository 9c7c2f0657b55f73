// Stand-in for Play services' AdvertisingIdClient: the advertising id info type.
package com.google.android.gms.ads.identifier;

public class AdvertisingIdClient {

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "{" + id + "}" + limitAdTrackingEnabled;
        }
    }
}
