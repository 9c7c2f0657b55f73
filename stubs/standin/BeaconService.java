// Stand-in for the beacon SDK's M2M API (/publisher/init, locations, location/beacon notifies, check-in, device log) and its interstitial page, answering from the request and stubs/standin/beacon_locations.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every request body is the SDK's JSON; every answer is {"status":{"error_code","error_message"},
 * "data":{...,"actions":[...]}}. The requests are kept (path and body) for whoever wants to see
 * what the SDK sent.
 */
public final class BeaconService implements HttpHandler {
    static final String[] PATHS = {"/publisher/", "/device/", "/locations", "/location/", "/beacon/", "/checkin", "/m2m/"};
    static final String INTERSTITIAL_URL = "https://m2m-api.acme.example/m2m/interstitial.html";
    private static final double NEARBY_METERS = 20000;

    /** One request the SDK sent. */
    public static final class Request {
        public final String path;
        public final JsonObject body;

        Request(String path, JsonObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private static final List<Request> requests = new ArrayList<Request>();
    private static JsonObject sData;

    /** The requests received on this path, oldest first. */
    public static List<Request> requests(String path) {
        List<Request> list = new ArrayList<Request>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    static synchronized JsonObject data() throws IOException {
        if (sData == null) {
            File file = new File("stubs/standin/beacon_locations.json");
            sData = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        return sData;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/m2m/interstitial.html")) {
            StandInServer.send(ex, 200, "text/html",
                    new String(Files.readAllBytes(new File("stubs/standin/m2m_interstitial.html").toPath()), StandardCharsets.UTF_8));
            return;
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body;
        try {
            body = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(ex, error(-100, "request body is not a JSON object"));
            return;
        }
        synchronized (requests) {
            requests.add(new Request(path, body));
        }
        JsonObject answer;
        if (path.equals("/publisher/init")) {
            answer = init(body);
        } else if (!body.has("inst_id")) {
            answer = error(-401, "no instance id: call /publisher/init first");
        } else if (path.equals("/locations")) {
            answer = ok(locationsNear(body));
        } else if (path.equals("/location/notify")) {
            answer = ok(offersAt(location(num(body, "location_id")), true));
        } else if (path.equals("/beacon/notify")) {
            answer = ok(beaconOffers(body));
        } else if (path.equals("/checkin")) {
            JsonObject place = location(num(body, "place_id"));
            answer = place == null ? error(-404, "unknown place " + str(body, "place_id")) : ok(offersAt(place, false));
        } else if (path.equals("/checkin/location")) {
            answer = ok(offersAt(nearest(body), false));
        } else if (path.equals("/location/exit") || path.equals("/beacon/wild") || path.equals("/device/init")
                || path.equals("/device/log")) {
            answer = ok(new JsonObject());
        } else {
            StandInServer.send(ex, 404, "text/plain", "unknown M2M path " + path);
            return;
        }
        reply(ex, answer);
    }

    private static void reply(HttpExchange ex, JsonObject answer) throws IOException {
        StandInServer.send(ex, 200, "application/json", answer.toString());
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject answer = status(0, "OK");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(int code, String message) {
        return status(code, message);
    }

    private static JsonObject status(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("error_code", code);
        status.addProperty("error_message", message);
        JsonObject answer = new JsonObject();
        answer.add("status", status);
        return answer;
    }

    /** A new instance for the app uuid and device, the SDK settings and the beacon uuids. */
    private static JsonObject init(JsonObject body) throws IOException {
        String appUuid = str(body, "app_uuid");
        if (appUuid == null || appUuid.isEmpty()) {
            return error(-1, "app_uuid is required");
        }
        String instanceId = sha1(appUuid + "/" + str(body, "uuid")).substring(0, 16);
        JsonObject instance = new JsonObject();
        instance.addProperty("id", instanceId);
        instance.addProperty("signature", sha1("instance:" + instanceId));

        JsonObject config = new JsonObject();
        config.addProperty("foreground", 1);
        config.addProperty("background", 1);
        config.addProperty("init_interval", 600);
        config.addProperty("monitor_session_time", 10);
        config.addProperty("monitor_sleep_interval", 60);
        config.addProperty("monitor_expire_seconds", 30);
        config.addProperty("geofence_optin", "0".equals(str(body, "geofencing_enabled")) ? 0 : 1);
        config.addProperty("local_push_optin", "0".equals(str(body, "enable_local_push")) ? 0 : 1);
        config.addProperty("use_android_geofence_api", 1);
        config.addProperty("dwell_time", 0);
        config.addProperty("min_distance_location_update", 500);
        config.addProperty("min_time_location_update", 900);

        JsonObject interstitial = new JsonObject();
        interstitial.addProperty("type", "config");
        interstitial.addProperty("interstitial_url", INTERSTITIAL_URL);
        interstitial.addProperty("debug_log", 1);
        JsonArray actions = new JsonArray();
        actions.add(interstitial);

        JsonObject data = new JsonObject();
        data.add("config", config);
        data.add("instance", instance);
        data.add("proximity_uuids", data().getAsJsonArray("proximity_uuids"));
        data.add("actions", actions);
        return ok(data);
    }

    private static JsonObject locationsNear(JsonObject body) throws IOException {
        final double lat = num(body, "lat");
        final double lon = num(body, "lon");
        List<JsonObject> near = new ArrayList<JsonObject>();
        for (JsonElement e : data().getAsJsonArray("locations")) {
            if (meters(lat, lon, e.getAsJsonObject()) <= NEARBY_METERS) {
                near.add(e.getAsJsonObject());
            }
        }
        Collections.sort(near, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(meters(lat, lon, a), meters(lat, lon, b));
            }
        });
        JsonArray list = new JsonArray();
        for (JsonObject l : near) {
            JsonObject item = new JsonObject();
            for (String key : new String[] {"location_id", "chain_name", "lat", "lon", "radius"}) {
                item.add(key, l.get(key));
            }
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("locations", list);
        return data;
    }

    /** The offers of a place: a local push with its message (entering only) and its ads as an interstitial. */
    private static JsonObject offersAt(JsonObject location, boolean entering) {
        JsonObject data = new JsonObject();
        JsonArray actions = new JsonArray();
        if (location != null) {
            data.add("location_id", location.get("location_id"));
            data.add("chain_name", location.get("chain_name"));
            if (entering) {
                JsonObject push = new JsonObject();
                push.addProperty("type", "local_push");
                push.add("message", location.get("message"));
                actions.add(push);
            }
            JsonArray ads = location.getAsJsonArray("ads");
            if (ads != null && ads.size() > 0) {
                JsonObject queue = new JsonObject();
                queue.addProperty("type", "queue_interstitial");
                queue.add("ads", ads);
                queue.addProperty("expiration", 3600);
                queue.add("location_id", location.get("location_id"));
                actions.add(queue);
            }
        }
        data.add("actions", actions);
        return data;
    }

    /** For each known beacon sent: a detection-notify naming its place and that place's offers. */
    private static JsonObject beaconOffers(JsonObject body) throws IOException {
        JsonArray actions = new JsonArray();
        JsonArray sent = body.getAsJsonArray("beacons");
        if (sent != null) {
            for (JsonElement s : sent) {
                JsonObject b = s.getAsJsonObject();
                for (JsonElement k : data().getAsJsonArray("beacons")) {
                    JsonObject known = k.getAsJsonObject();
                    if (str(known, "proximity_uuid").equalsIgnoreCase(str(b, "proximity_uuid"))
                            && num(known, "major") == num(b, "major") && num(known, "minor") == num(b, "minor")) {
                        JsonObject place = location(num(known, "location_id"));
                        JsonObject detection = new JsonObject();
                        detection.addProperty("type", "detection-notify");
                        detection.add("proximity_uuid", b.get("proximity_uuid"));
                        detection.add("major", b.get("major"));
                        detection.add("minor", b.get("minor"));
                        detection.add("location_id", place.get("location_id"));
                        detection.add("chain_name", place.get("chain_name"));
                        actions.add(detection);
                        actions.addAll(offersAt(place, false).getAsJsonArray("actions"));
                    }
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("actions", actions);
        return data;
    }

    private static JsonObject nearest(JsonObject body) throws IOException {
        if (!body.has("lat")) {
            return null;
        }
        double lat = num(body, "lat");
        double lon = num(body, "lon");
        JsonObject best = null;
        for (JsonElement e : data().getAsJsonArray("locations")) {
            if (best == null || meters(lat, lon, e.getAsJsonObject()) < meters(lat, lon, best)) {
                best = e.getAsJsonObject();
            }
        }
        return best != null && meters(lat, lon, best) <= NEARBY_METERS ? best : null;
    }

    private static JsonObject location(double id) {
        try {
            for (JsonElement e : data().getAsJsonArray("locations")) {
                if (num(e.getAsJsonObject(), "location_id") == id) {
                    return e.getAsJsonObject();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private static double meters(double lat, double lon, JsonObject l) {
        double dLat = Math.toRadians(num(l, "lat") - lat);
        double dLon = Math.toRadians(num(l, "lon") - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(num(l, "lat"))) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String name) {
        String s = str(o, name);
        try {
            return s == null ? Double.NaN : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
