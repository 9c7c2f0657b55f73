/*
 * Checks that ErrorManager returns five traced errors in order, oldest first, and clears them on
 * read, and that each error is also written as an event to the general event file. A JSON parse
 * failure is produced first: the device is placed in the US so that a download runs, and the
 * config endpoint briefly returns HTML.
 */
package com.talvato.android.quinoa.lib;

import android.app.Application;
import android.location.Location;

import com.talvato.android.quinoa.lib.errors.*;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadService;
import com.talvato.android.quinoa.lib.configuration.ConfigFileReader;
import com.talvato.android.quinoa.lib.helpers.GcmNetworkManagerHelper;
import com.talvato.android.quinoa.lib.visit.BadAreaLocationValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.SdkConfigService;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorRecordingTest {

    @Test
    public void errorsAreKeptNewestFiveAndRecordedAsErrorEvents() throws Exception {
        Application app = SdkTestSupport.startedApp(27, null);
        QuinoaContext quinoaContext = new QuinoaContext(app);
        Location denver = new Location("gps");
        denver.setLatitude(39.74);
        denver.setLongitude(-104.99);
        // The US flag is set so that the config download actually makes a request, as
        // ConfigDownloadTest shows it does not without one.
        new UserDataManager(quinoaContext).updateIsInUnitedStateFromLocation(denver, new BadAreaLocationValidator());
        // A config server answering with something that is not JSON.
        SdkTestSupport.startStandIn();
        // The status is 200, so the failure comes from parsing the body, not from HTTP.
        StandInServer.register("/api/v1/config", exchange -> StandInServer.send(exchange, 200, "text/html", "<html>maintenance</html>"));
        try {
            // The oneoff task is scheduled first so that runTask finds an alarm with its tag.
            quinoaContext.getGcmNetworkManager().a(GcmNetworkManagerHelper.buildOneoffTask(ConfigDownloadService.class, "ConfigDownloadService"));
            SdkTestSupport.runTask(app, ConfigDownloadService.class, "ConfigDownloadService.oneoff");
        } finally {
            // The finally block puts the normal handler back even if the run throws, so later
            // tests get the regular config.
            StandInServer.register("/api/v1/config", SdkConfigService.INSTANCE);
        }
        for (int i = 1; i <= 5; i++) {
            new Tracer("ErrorRecordingTest").traceError(new IllegalStateException("failure " + i));
        }

        // The array runs oldest first: errors[0] is failure 1 and errors[4] is failure 5.
        ErrorEvent[] errors = new ErrorManager(quinoaContext).getErrorsAndClear();
        assertEquals(5, errors.length);
        assertEquals("IllegalStateException", errors[0].getErrorClass());
        assertEquals("failure 1", errors[0].getErrorMessage());
        assertEquals("failure 5", errors[4].getErrorMessage());
        assertTrue(errors[4].getTags()[0].startsWith("sdkv:"));
        // The first getErrorsAndClear emptied the store, so a second call returns nothing.
        assertEquals(0, new ErrorManager(quinoaContext).getErrorsAndClear().length);

        // Errors are always written to the general event file, the parse failure among them.
        String events = new String(Files.readAllBytes(onlyFile(new File(app.getFilesDir(), "sense360_events/regular")).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(events.contains("\"class\":\"JsonSyntaxException\""));
        // The -1 limit keeps trailing empty pieces, so pieces minus one equals the number of
        // matches: five matches give six pieces.
        assertEquals(5, events.split("\"class\":\"IllegalStateException\"", -1).length - 1);
        // FATAL is the level read here, where startedApp saved no config.
        assertEquals(ErrorLevel.FATAL, new ErrorSettings(new ConfigFileReader()).getLevel(quinoaContext));
    }

    /**
     * This asserts that the directory holds exactly one file and returns it. A missing directory
     * gives null, and files.length then throws.
     */
    private static File onlyFile(File directory) {
        File[] files = directory.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }
}
