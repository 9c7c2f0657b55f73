package com.talvato.android.quinoa.lib.testing;

/**
 * What a testing run of the config download checks (its id is sent as the "test" parameter).
 */
public enum TestingFeatureType {
    SURVEY(1),
    DATA_COLLECTION(2);

    private final int id;

    TestingFeatureType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
