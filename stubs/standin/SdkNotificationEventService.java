// Stand-in for the data-collection SDK's notification-event server: records each survey notification event it is sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SdkNotificationEventService implements HttpHandler {

    public static final SdkNotificationEventService INSTANCE = new SdkNotificationEventService();
    static final String PATH = "/api/v1/notification-events";

    /** The events recorded (query parameters: nid, act, ts, user_id ...), oldest first. */
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = StandInServer.query(ex);
        String nid = query.get("nid");
        String act = query.get("act");
        if (nid == null || nid.isEmpty() || act == null || !act.matches("[1-7]") || query.get("ts") == null || query.get("user_id") == null) {
            StandInServer.send(ex, 400, "application/json", "{\"error\":\"nid, act (1-7), ts and user_id are required\"}");
            return;
        }
        events.add(query);
        StandInServer.send(ex, 200, "application/json", "{\"recorded\":" + events.size() + "}");
    }
}
