// Stand-in for the resolver's user-profile service (action=userprofile): records the profile answers sent for the user and replies with a status.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * GET {resolver root}?...&userid=..&action=userprofile&<answers>. Every non-empty parameter that is
 * not part of the common resolver query (licence, ids, location) is an answer (gender, agerange,
 * or a sign-in profile) and is stored for the user. The reply is the indented status block
 * <system type="status"> with code 200 when something was stored, 400 otherwise.
 */
public class UserProfileService implements HttpHandler {

    static final String ACTION = "userprofile";

    private static final Set<String> COMMON = new HashSet<String>(Arrays.asList("licenseid", "sdkid", "userid",
            "appid", "eappid", "action", "source", "language", "latitude", "longitude", "hzAcc", "vtAcc",
            "locationMethod", "locationSetting", "locCache"));

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        String userId = q.get("userid");
        Map<String, String> answers = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> p : q.entrySet()) {
            if (!COMMON.contains(p.getKey()) && p.getValue().length() > 0) {
                answers.put(p.getKey(), p.getValue());
            }
        }
        int code;
        String message;
        if (userId == null || userId.length() == 0) {
            code = 400;
            message = "No user given.";
        } else if (answers.isEmpty()) {
            code = 400;
            message = "No profile data given.";
        } else {
            StandInServer.store.putUser(userId, answers);
            code = 200;
            message = "Profile saved.";
        }
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n"
                + "  <system type=\"status\">\n"
                + "    <property name=\"code\" type=\"tx\">" + code + "</property>\n"
                + "    <property name=\"message\" type=\"tx\">" + StandInServer.xml(message) + "</property>\n"
                + "  </system>\n</response>\n";
        StandInServer.send(ex, 200, "text/xml", body);
    }
}
