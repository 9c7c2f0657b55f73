package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.components.EventTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

/**
 * The open event file of one recorder: JSON events one per line in {@code <base>.json}, and
 * high-frequency readings as CSV rows in {@code <base>_<type>.csv}. When a write would pass the
 * size limit, or the file is older than the age limit (0 = none), a new file is started; the
 * finished ones stay in the folder.
 */
public class EventItemFile {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final EventItemFileDirectory directory;
    private final EventItemFileTypes fileType;
    private final EventItemFileManagerPersistent fileManager;
    private final int maxFileSizeBytes;
    private final int maxFileAgeMs;

    public EventItemFile(EventItemFileDirectory directory, EventItemFileTypes fileType, EventItemFileManagerPersistent fileManager,
            int maxFileSizeBytes, int maxFileAgeMs) {
        this.directory = directory;
        this.fileType = fileType;
        this.fileManager = fileManager;
        this.maxFileSizeBytes = maxFileSizeBytes;
        this.maxFileAgeMs = maxFileAgeMs;
    }

    public void appendJson(String line) throws IOException {
        append(".json", line);
    }

    public void appendCsv(EventTypes eventType, String row) throws IOException {
        append("_" + eventType.name().toLowerCase(Locale.US) + ".csv", row);
    }

    /**
     * The file JSON events go to now.
     */
    public File getCurrentJsonFile() {
        return new File(directory.getDirectory(), currentBaseName() + ".json");
    }

    /**
     * Starts a new file; with force false only when the current one holds something.
     */
    public void rollover(boolean force) {
        synchronized (EventItemFile.class) {
            if (force || getCurrentJsonFile().length() > 0) {
                startNewFile();
            }
        }
    }

    private void append(String suffix, String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes(UTF_8);
        synchronized (EventItemFile.class) {
            File file = new File(directory.getDirectory(), currentBaseName() + suffix);
            boolean tooBig = maxFileSizeBytes > 0 && file.length() > 0 && file.length() + bytes.length > maxFileSizeBytes;
            boolean tooOld = maxFileAgeMs > 0 && System.currentTimeMillis() - fileManager.getCurrentFileStartTime() > maxFileAgeMs;
            if (tooBig || tooOld) {
                file = new File(directory.getDirectory(), startNewFile() + suffix);
            }
            OutputStream out = new FileOutputStream(file, true);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
    }

    private String currentBaseName() {
        String name = fileManager.getCurrentFileName();
        return name != null ? name : startNewFile();
    }

    private String startNewFile() {
        String name = fileType.name().toLowerCase(Locale.US) + "_" + System.currentTimeMillis() + "_"
                + UUID.randomUUID().toString().substring(0, 8);
        fileManager.setCurrentFileName(name);
        return name;
    }
}
