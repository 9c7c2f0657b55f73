package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.configuration.ConfigSection;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Tells whether a new config changes what the continuous collection runs: its COMPONENTS and
 * CONTINUOUS sections.
 */
public class ContinuousConfigSectionComparator {

    private final Comparator<ConfigSection> sectionComparator;

    public ContinuousConfigSectionComparator(ConfigSectionComparatorBuilder comparatorBuilder) {
        this.sectionComparator = comparatorBuilder.build();
    }

    /**
     * @return true when both configs hold the same component and continuous sections with the same
     * values (two missing configs are the same)
     */
    public boolean isSame(SensorConfigSettings previous, SensorConfigSettings current) {
        if (previous == null || current == null) {
            return previous == current;
        }
        return sameSections(previous.getSensorSections(), current.getSensorSections())
                && sameSections(previous.getContinuousSections(), current.getContinuousSections());
    }

    private boolean sameSections(Map<String, ConfigSection> first, Map<String, ConfigSection> second) {
        Map<String, ConfigSection> a = first != null ? first : Collections.<String, ConfigSection>emptyMap();
        Map<String, ConfigSection> b = second != null ? second : Collections.<String, ConfigSection>emptyMap();
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (Map.Entry<String, ConfigSection> entry : a.entrySet()) {
            if (sectionComparator.compare(entry.getValue(), b.get(entry.getKey())) != 0) {
                return false;
            }
        }
        return true;
    }
}
