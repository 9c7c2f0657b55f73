package com.talvato.android.quinoa.lib.visitannotator.demographic.external;

import com.google.gson.annotations.SerializedName;

/**
 * Demographic data the host app may give about its user.
 */
public class DemographicData {

    @SerializedName("gender")
    private String gender;

    @SerializedName("birth_year")
    private Integer birthYear;

    public DemographicData(String gender, Integer birthYear) {
        this.gender = gender;
        this.birthYear = birthYear;
    }
}
