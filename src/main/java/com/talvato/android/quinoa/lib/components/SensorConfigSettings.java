/*
 * Collects a parsed config into four maps (COMPONENTS, GENERAL, CONTINUOUS and DATA_COLLECTION),
 * each keyed by the toString of the enum type that named the section. Every add wraps the raw
 * string map in a new section object and replaces any earlier section under the same key. The
 * getters return the maps themselves, so a change made through them alters this object.
 * ContinuousConfigSectionComparator reads the component and continuous maps to decide whether a
 * new config differs from the old one.
 */
package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

import java.util.HashMap;
import java.util.Map;

/**
 * The downloaded config: its id and name and its sections, each kept by its type's name. Saved
 * and read back with plain Gson.
 */
public class SensorConfigSettings {

    /**
     * The id is boxed, so it can be null; getConfigId unboxes it and throws NullPointerException
     * when it is.
     */
    private Integer id;
    private String name;
    /**
     * SensorComponentTypes does not override toString, so the key is the constant's name and
     * getByName turns it back into the type.
     */
    private Map<String, ConfigSection> sensorSections = new HashMap<>();
    private Map<String, GeneralConfigSection> generalSections = new HashMap<>();
    private Map<String, ConfigSection> continuousSections = new HashMap<>();
    private Map<String, ConfigSection> dataCollectionSections = new HashMap<>();

    public SensorConfigSettings(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Unboxing a null id throws NullPointerException here.
     */
    public int getConfigId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void addSensorSection(SensorComponentTypes type, Map<String, String> values) {
        // A second section of the same type replaces the first, and a null type throws
        // NullPointerException on toString.
        sensorSections.put(type.toString(), new ConfigSection(values));
    }

    public void addGeneralSection(GeneralConfigType type, Map<String, String> values) {
        // GENERAL sections are stored as GeneralConfigSection, unlike the other three maps, which
        // hold plain ConfigSection.
        generalSections.put(type.toString(), new GeneralConfigSection(values));
    }

    public void addContinuousSection(ContinuousComponentTypes type, Map<String, String> values) {
        continuousSections.put(type.toString(), new ConfigSection(values));
    }

    public void addDataCollectionSection(DataCollectionConfigType type, Map<String, String> values) {
        dataCollectionSections.put(type.toString(), new ConfigSection(values));
    }

    /**
     * The COMPONENTS sections, keyed by {@link SensorComponentTypes} name.
     */
    public Map<String, ConfigSection> getSensorSections() {
        return sensorSections;
    }

    /**
     * The GENERAL sections, keyed by {@link GeneralConfigType} name.
     */
    public Map<String, GeneralConfigSection> getGeneralSections() {
        return generalSections;
    }

    /**
     * The CONTINUOUS sections, keyed by {@link ContinuousComponentTypes} name.
     */
    public Map<String, ConfigSection> getContinuousSections() {
        return continuousSections;
    }

    /**
     * The DATA_COLLECTION sections, keyed by {@link DataCollectionConfigType} name.
     */
    public Map<String, ConfigSection> getDataCollectionSections() {
        return dataCollectionSections;
    }

    @Override
    public String toString() {
        return "SensorConfigSettings{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", sensorSections=" + sensorSections +
                ", generalSections=" + generalSections +
                ", continuousSections=" + continuousSections +
                ", dataCollectionSections=" + dataCollectionSections +
                '}';
    }
}
