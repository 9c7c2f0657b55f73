package com.talvato.android.quinoa.lib.events;

import java.io.File;

/**
 * The folder event files are written to.
 */
public class EventItemFileDirectory {

    private final File directory;

    public EventItemFileDirectory(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        directory.mkdirs();
        return directory;
    }
}
