/*
 * Produces a comparator that finds two config sections equal when their value maps hold the same
 * keys and each pair of values matches, either by equals or by parsing both as the same double.
 * For unequal sections it returns -1 or 1, based on comparing the maps' string forms. Null
 * sections and null maps are equal only to each other.
 */
package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.configuration.ConfigSection;

import java.util.Comparator;
import java.util.Map;

/**
 * Builds the comparison of two config sections: 0 when they hold the same keys with the same
 * values. A number compares equal to the same number written as text (5000, 5000.0, "5000").
 */
public class ConfigSectionComparatorBuilder {

    public Comparator<ConfigSection> build() {
        return new Comparator<ConfigSection>() {
            @Override
            public int compare(ConfigSection first, ConfigSection second) {
                // 0 is returned only when sameValues holds. If the string forms match but the
                // values differ, compareTo gives 0, which is not below 0, so the result is 1.
                return sameValues(values(first), values(second)) ? 0
                        : String.valueOf(values(first)).compareTo(String.valueOf(values(second))) < 0 ? -1 : 1;
            }
        };
    }

    private static Map<String, Object> values(ConfigSection section) {
        return section != null ? section.getValues() : null;
    }

    private static boolean sameValues(Map<String, Object> first, Map<String, Object> second) {
        // Two nulls count as the same; one null alone does not.
        if (first == null || second == null) {
            return first == second;
        }
        // Checking the key sets first means a key present on only one side fails here, not later
        // as a null in sameValue.
        if (!first.keySet().equals(second.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> entry : first.entrySet()) {
            if (!sameValue(entry.getValue(), second.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValue(Object first, Object second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first.equals(second)) {
            return true;
        }
        try {
            // Numbers are the fallback: 5000 and "5000.0" both parse to 5000.0 and match. A
            // non-numeric string throws here and counts as different.
            return Double.parseDouble(first.toString()) == Double.parseDouble(second.toString());
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
