/*
 * Wires a ContinuousEventsController to an async recorder that writes JSON event files into a
 * private directory, so tests can start components and read back what was recorded. Tests
 * construct it, call start, trigger inputs, then call jsonEvents or csvRows. Those methods poll
 * the files for up to five seconds while idling the main looper. The directory is under the app's
 * files dir and is read whole, so every matching file in it counts.
 */
package com.talvato.android.quinoa.lib.components;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.events.ContinuousEventsController;
import com.talvato.android.quinoa.lib.events.EventItemFile;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemFileManagerPersistent;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemIdGenerator;
import com.talvato.android.quinoa.lib.events.EventItemRecorder;
import com.talvato.android.quinoa.lib.events.EventItemRecorderAsync;
import com.talvato.android.quinoa.lib.events.EventItemWriterJson;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The continuous collection as ContinuousEventsService puts it together (controller, builder
 * factory, async recorder writing event files), for component tests.
 */
final class CollectionRun {

    final Application app = RuntimeEnvironment.getApplication();
    final QuinoaContext quinoaContext = new QuinoaContext(app);
    /**
     * App id 7, version 1.0 and user-1 go into both the recorder and every start call.
     */
    final AppContext appContext = new AppContext.Builder(7, app.getPackageName(), "1.0", "user-1",
            ParentEventTypes.CONTINUOUS).build();
    private final File directory = new File(app.getFilesDir(), "component-events");
    final ContinuousEventsController controller;

    CollectionRun() {
        // Creates the directory before the event file uses it; mkdirs does nothing if it already
        // exists.
        directory.mkdirs();
        // Event files of the CONTINUOUS type with a size limit of 1024 * 1024 = 1048576 bytes.
        EventItemFile file = new EventItemFile(new EventItemFileDirectory(directory), EventItemFileTypes.CONTINUOUS,
                new EventItemFileManagerPersistent(quinoaContext, "ComponentTest"), 1024 * 1024, 0);
        EventItemRecorder recorder = new EventItemRecorder(file,
                new EventItemWriterJson(new TimeHelper(), new EventItemIdGenerator(), new DeviceServices(quinoaContext)),
                appContext);
        // Writes go through the async recorder and land later, which is why the read methods poll.
        controller = new ContinuousEventsController(quinoaContext, new BuilderFactory(),
                new ContinuousConfigSectionComparator(new ConfigSectionComparatorBuilder()),
                new EventItemRecorderAsync(recorder));
    }

    /**
     * Reads arguments as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key. For example, section("interval", "30000")
     * gives {interval=30000}, and section() gives an empty map.
     */
    static Map<String, String> section(String... keysAndValues) {
        Map<String, String> values = new TreeMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    void start(SensorConfigSettings config) {
        controller.startDataCollection(config, appContext, true);
    }

    /**
     * The JSON events recorded so far, waiting (up to 5 s) until there are at least {@code count}.
     */
    List<JsonObject> jsonEvents(int count) throws Exception {
        List<JsonObject> events = new ArrayList<>();
        // The .json suffix selects the JSON event files, and each non-empty line is parsed as one
        // event.
        for (String line : lines(".json", count)) {
            events.add(JsonParser.parseString(line).getAsJsonObject());
        }
        return events;
    }

    /**
     * The CSV rows recorded so far for one event type, waiting until there are at least {@code count}.
     */
    List<String> csvRows(EventTypes type, int count) throws Exception {
        // For example, a type named FOO reads files ending in _foo.csv.
        return lines("_" + type.name().toLowerCase(Locale.US) + ".csv", count);
    }

    private List<String> lines(String suffix, int count) throws Exception {
        // A five-second deadline from the first call bounds the polling.
        long deadline = System.currentTimeMillis() + 5000;
        List<String> lines;
        do {
            lines = readLines(suffix);
            if (lines.size() >= count) {
                return lines;
            }
            // results handed back to the main thread (Play services stand-ins) are delivered here
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        // At the deadline, whatever was found is returned even if fewer than count, and the
        // caller's asserts then fail.
        return lines;
    }

    private List<String> readLines(String suffix) throws IOException {
        List<String> lines = new ArrayList<>();
        // listFiles returns null if the directory cannot be listed, which yields an empty result.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(suffix)) {
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        if (!line.isEmpty()) {
                            lines.add(line);
                        }
                    }
                }
            }
        }
        return lines;
    }
}
