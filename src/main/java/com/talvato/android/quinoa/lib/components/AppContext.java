/*
 * An immutable value naming whose events are recorded: config id, host app id and version, the
 * app's user id, the parent event type, and optional third-party and ad info. It is made only
 * through Builder, whose constructor takes the five required values and whose setters add the
 * optional ones. build copies the fields into a new AppContext, so later builder changes don't
 * alter it. equals, hashCode and toString all cover the same eight fields.
 */
package com.talvato.android.quinoa.lib.components;

/**
 * Who the recorded events belong to: config, host app, user and ad info, and the event stream.
 */
public class AppContext {

    private final int configId;
    private final String appId;
    private final String appVersion;
    private final String appUserId;
    private final ParentEventTypes parentEventType;
    private final String thirdPartyUserId;
    private final String adUserId;
    private final boolean limitAdTracking;

    /**
     * Private, so Builder is the only way to make one.
     */
    private AppContext(Builder builder) {
        this.configId = builder.configId;
        this.appId = builder.appId;
        this.appVersion = builder.appVersion;
        this.appUserId = builder.appUserId;
        this.parentEventType = builder.parentEventType;
        this.thirdPartyUserId = builder.thirdPartyUserId;
        this.adUserId = builder.adUserId;
        this.limitAdTracking = builder.limitAdTracking;
    }

    public int getConfigId() {
        return configId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public ParentEventTypes getParentEventType() {
        return parentEventType;
    }

    public String getThirdPartyUserId() {
        return thirdPartyUserId;
    }

    public String getAdUserId() {
        return adUserId;
    }

    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares getClass rather than using instanceof, so an instance of a subclass never
        // equals an AppContext.
        if (o == null || getClass() != o.getClass()) return false;
        AppContext that = (AppContext) o;
        // The int, the boolean and the enum are compared with ==, the strings through the
        // null-safe equal.
        return configId == that.configId
                && limitAdTracking == that.limitAdTracking
                && equal(appId, that.appId)
                && equal(appVersion, that.appVersion)
                && equal(appUserId, that.appUserId)
                && parentEventType == that.parentEventType
                && equal(thirdPartyUserId, that.thirdPartyUserId)
                && equal(adUserId, that.adUserId);
    }

    private static boolean equal(Object a, Object b) {
        // Two nulls are equal; a null and a non-null value are not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares with multiplier 31, counting null as 0, so
        // equal objects get equal hashes. For example, configId 0, all references null and
        // limitAdTracking true gives 1.
        int result = configId;
        result = 31 * result + (appId != null ? appId.hashCode() : 0);
        result = 31 * result + (appVersion != null ? appVersion.hashCode() : 0);
        result = 31 * result + (appUserId != null ? appUserId.hashCode() : 0);
        result = 31 * result + (parentEventType != null ? parentEventType.hashCode() : 0);
        result = 31 * result + (thirdPartyUserId != null ? thirdPartyUserId.hashCode() : 0);
        result = 31 * result + (adUserId != null ? adUserId.hashCode() : 0);
        result = 31 * result + (limitAdTracking ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Strings are printed in quotes, so a null one shows as 'null'.
        return "AppContext{" +
                "configId=" + configId +
                ", appId='" + appId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", appUserId='" + appUserId + '\'' +
                ", parentEventType=" + parentEventType +
                ", thirdPartyUserId='" + thirdPartyUserId + '\'' +
                ", adUserId='" + adUserId + '\'' +
                ", limitAdTracking=" + limitAdTracking +
                '}';
    }

    public static class Builder {
        /**
         * Required values are final and set once by the constructor; the optional ones default to
         * null and false.
         */
        private final int configId;
        private final String appId;
        private final String appVersion;
        private final String appUserId;
        private final ParentEventTypes parentEventType;
        private String thirdPartyUserId;
        private String adUserId;
        private boolean limitAdTracking;

        public Builder(int configId, String appId, String appVersion, String appUserId,
                       ParentEventTypes parentEventType) {
            this.configId = configId;
            this.appId = appId;
            this.appVersion = appVersion;
            this.appUserId = appUserId;
            this.parentEventType = parentEventType;
        }

        public Builder setThirdPartyUserId(String thirdPartyUserId) {
            this.thirdPartyUserId = thirdPartyUserId;
            return this;
        }

        /**
         * Ad id and limit flag are set together, so one is never set without the other.
         */
        public Builder setAdInfo(String adUserId, boolean limitAdTracking) {
            this.adUserId = adUserId;
            this.limitAdTracking = limitAdTracking;
            return this;
        }

        /**
         * Each call makes a new AppContext from the builder's current values, so a builder can be
         * reused.
         */
        public AppContext build() {
            return new AppContext(this);
        }
    }
}
