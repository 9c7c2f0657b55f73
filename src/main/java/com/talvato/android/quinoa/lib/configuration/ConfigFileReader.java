/*
 * Reads the stored configuration file back into a ConfigSettingsStatusResult, returning null when
 * the file is missing, empty or unparsable. Reading holds the ConfigProvider.INSTANCE lock that
 * ConfigFileWriter also takes, so a read never overlaps a write made through that writer.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.Tracer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class ConfigFileReader {

    private static final Tracer TRACER = new Tracer("ConfigFileReader");

    public ConfigSettingsStatusResult loadFromJson(File sensorConfigurationFile) {
        try {
            String jsonString = loadJsonString(sensorConfigurationFile);
            // A missing file also yields the empty string, so both cases return null without
            // logging.
            if (jsonString.isEmpty()) {
                return null;
            }

            Gson gson = new Gson();
            return gson.fromJson(jsonString, ConfigSettingsStatusResult.class);
        } catch (Exception e) {
            TRACER.traceWarning("Failed to load config", e);
        } catch (AssertionError e) {
            // Only errors caused by a missing method are swallowed; any other error is rethrown.
            Exception exception = new Exception("Trapped thrown Error", e);

            if (e.getCause() instanceof NoSuchMethodException) {
                TRACER.traceWarning("Failed to load config", exception);
            } else {
                throw e;
            }
        }
        return null;
    }

    public String loadJsonString(File sensorConfigurationFile) {
        TRACER.trace("Reading config from file " + sensorConfigurationFile.getAbsolutePath());
        Scanner sc = null;
        String jsonCode = "";
        synchronized (ConfigProvider.INSTANCE) {
            try {
                sc = new Scanner(sensorConfigurationFile);
                // Lines are joined with no separator, so the stored JSON must not depend on line
                // breaks inside string values.
                while (sc.hasNext()) {
                    jsonCode += sc.nextLine();
                }
            } catch (FileNotFoundException e) {
                // expected error if the file is not found
            } finally {
                // The scanner is closed even when reading throws something other than
                // FileNotFoundException, which then reaches the catch in loadFromJson.
                if (sc != null) {
                    sc.close();
                }
            }
        }
        return jsonCode;
    }
}
