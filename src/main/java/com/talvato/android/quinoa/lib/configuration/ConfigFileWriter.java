/*
 * Serializes a ConfigSettingsStatusResult to JSON and writes it as UTF-8 to a file, replacing any
 * earlier content. The write holds the ConfigProvider.INSTANCE lock that ConfigFileReader takes,
 * so the reader never runs during a write.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.Tracer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

class ConfigFileWriter {

    private static final Tracer TRACER = new Tracer("ConfigFileWriter");

    private final Gson gson = new Gson();

    void write(File targetFile, ConfigSettingsStatusResult configSettingsStatusResult) {
        TRACER.trace("Writing config file to " + targetFile.getAbsolutePath());
        synchronized (ConfigProvider.INSTANCE) {
            FileOutputStream outputStream = null;
            try {
                // Opening the stream truncates an existing file, so its old content is gone even
                // if the write below fails.
                outputStream = new FileOutputStream(targetFile);
                String jsonString = gson.toJson(configSettingsStatusResult);
                // Errors are only logged and write returns normally either way, so callers cannot
                // tell whether the file was updated.
                outputStream.write(jsonString.getBytes("UTF-8"));
            } catch (FileNotFoundException ex) {
                TRACER.traceError(ex);
            } catch (UnsupportedEncodingException ex) {
                TRACER.traceError(ex);
            } catch (IOException ex) {
                TRACER.traceError(ex);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        TRACER.traceError(ex);
                    }
                }
            }
        }
    }
}
