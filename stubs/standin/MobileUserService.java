// Stand-in for the mobile-user API: POST register/<userId> records the user with the advertising id and location facts sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class MobileUserService implements HttpHandler {

    static final String PATH = "/mobileuser/";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String rest = ex.getRequestURI().getRawPath().substring(PATH.length());
        if (!rest.startsWith("register/")) {
            StandInServer.send(ex, 404, "application/json", "{\"status\":\"error\",\"message\":\"unknown call\"}");
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            StandInServer.send(ex, 405, "application/json", "{\"status\":\"error\",\"message\":\"POST only\"}");
            return;
        }
        String userId = rest.substring("register/".length());
        if (userId.length() == 0 || userId.contains("/")) {
            StandInServer.send(ex, 400, "application/json", "{\"status\":\"error\",\"message\":\"no user id\"}");
            return;
        }
        Map<String, String> facts = StandInServer.query(ex);
        facts.put("registered", String.valueOf(System.currentTimeMillis()));
        boolean known = StandInServer.store.user(userId) != null;
        StandInServer.store.putUser(userId, facts);
        StandInServer.send(ex, known ? 200 : 201, "application/json",
                "{\"status\":\"ok\",\"userId\":\"" + userId.replace("\"", "") + "\",\"new\":" + !known + "}");
    }
}
