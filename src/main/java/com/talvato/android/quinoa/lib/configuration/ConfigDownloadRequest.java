/*
 * Immutable value pairing a user id with a testing feature id, compared on both fields so equal
 * requests hash alike; a feature id of 0 means no testing feature.
 */
package com.talvato.android.quinoa.lib.configuration;

public class ConfigDownloadRequest {
    private final String userId;
    private final int testingFeatureId;

    public ConfigDownloadRequest(String userId, int testingFeatureId) {
        this.userId = userId;
        this.testingFeatureId = testingFeatureId;
    }

    public String getUserId() {
        return userId;
    }

    public int getTestingFeatureId() {
        return testingFeatureId;
    }

    /**
     * Zero is the no-feature marker: ConfigDownloader.buildUrl adds the test query parameter only
     * when this is true.
     */
    public boolean hasTestingFeature() {
        return testingFeatureId != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfigDownloadRequest that = (ConfigDownloadRequest) o;

        if (testingFeatureId != that.testingFeatureId) return false;
        return userId != null ? userId.equals(that.userId) : that.userId == null;
    }

    @Override
    public int hashCode() {
        // A null userId counts as 0, so for userId null and testingFeatureId 5 the hash is 0 * 31
        // + 5 = 5; equals likewise treats two null ids as equal.
        int result = userId != null ? userId.hashCode() : 0;
        result = 31 * result + testingFeatureId;
        return result;
    }

    @Override
    public String toString() {
        return "ConfigDownloadRequest{" +
                "userId='" + userId + '\'' +
                ", testingFeatureId=" + testingFeatureId +
                '}';
    }
}
