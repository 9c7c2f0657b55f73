// Stand-in for the data-collection SDK's config server: serves the config of the settings file stubs/standin/sdk_config.json to a known user.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SdkConfigService implements HttpHandler {

    public static final SdkConfigService INSTANCE = new SdkConfigService();
    static final String PATH = "/api/v1/config";
    static final String SETTINGS_FILE = "stubs/standin/sdk_config.json";

    /** The query parameters of each request served, oldest first. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = StandInServer.query(ex);
        requests.add(query);
        String userId = query.get("user_id");
        if (userId == null || userId.isEmpty() || query.get("app_id") == null || query.get("w") == null) {
            StandInServer.send(ex, 400, "application/json", "{\"error\":\"user_id, app_id and w are required\"}");
            return;
        }
        JsonObject settings = JsonParser.parseString(new String(Files.readAllBytes(new File(SETTINGS_FILE).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.add("isSdkActive", settings.get("isSdkActive"));
        reply.add("sensorConfig", settings.get("sensorConfig"));
        // Surveys go to collecting users only, and in a survey test run (test=1) always.
        if (settings.has("notification") && ("1".equals(query.get("test")) || !"true".equals(query.get("sense_disabled")))) {
            reply.add("notification", settings.get("notification"));
        }
        StandInServer.send(ex, 200, "application/json", reply.toString());
    }
}
