// Stand-in for the app-update server: compares the caller's version with the published ones.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * GET /dev_apps/checkupdatesfrommysql?userApplicationId=..&versionNumber=N&userLanguage=xx.
 * Below the oldest supported version: 426 with upgradeMessage "modified" (update only); below the
 * latest: 426 with "suggestion" (update or later); otherwise 200. Versions and the store link
 * come from stubs/standin/app_update.properties.
 */
public class AppUpdateService implements HttpHandler {

    static final String PATH = "/dev_apps/";
    static final String DATA_FILE = "stubs/standin/app_update.properties";

    private static Properties published;

    /** The published versions; a test may replace them. */
    public static synchronized Properties published() {
        if (published == null) {
            published = new Properties();
            try (InputStream in = new FileInputStream(new File(DATA_FILE))) {
                published.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + DATA_FILE, e);
            }
        }
        return published;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        Properties p = published();
        int version;
        try {
            version = Integer.parseInt(q.get("versionNumber").trim());
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "versionNumber missing or not a number");
            StandInServer.send(ex, 400, "application/json", error.toString());
            return;
        }
        int latest = Integer.parseInt(p.getProperty("latestVersion"));
        int oldest = Integer.parseInt(p.getProperty("minSupportedVersion"));

        JsonObject body = new JsonObject();
        body.addProperty("targetApp", p.getProperty("targetApp"));
        if (version >= latest) {
            body.addProperty("message", "Version " + version + " is up to date");
            StandInServer.send(ex, 200, "application/json", body.toString());
            return;
        }
        boolean required = version < oldest;
        body.addProperty("message", required ? "Update required" : "Update available");
        body.addProperty("upgradeURL", p.getProperty("upgradeURL"));
        body.addProperty("upgradeMessage", required ? "modified" : "suggestion");
        body.addProperty("option1", "Update");
        body.addProperty("option2", "Later");
        body.addProperty("upgradeInfo", (required ? "Version " + version + " is no longer supported. " : "")
                + "Version " + p.getProperty("latestVersionName") + " is available.");
        StandInServer.send(ex, 426, "application/json", body.toString());
    }
}
