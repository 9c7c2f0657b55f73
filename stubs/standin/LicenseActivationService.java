// Stand-in for the SDK licence server (resolver action=activate): refuses every activation.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Answers 403 with a licence envelope that is not activated and already expired, so the SDK keeps
 * its current licence.
 */
public class LicenseActivationService implements HttpHandler {

    static final String ACTION = "activate";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><envelope>"
                + "<license_id>" + StandInServer.xml(q.get("licenseid")) + "</license_id>"
                + "<sdk_id>" + StandInServer.xml(q.get("sdkid")) + "</sdk_id>"
                + "<activated>false</activated><expiry_date>1</expiry_date>"
                + "<error>licence activation refused</error></envelope>";
        StandInServer.send(ex, 403, "text/xml", body);
    }
}
