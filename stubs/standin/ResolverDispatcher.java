// Stand-in for the resolver server's entry point: hands each request to the service registered for its action= value ("" = resolve a barcode).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class ResolverDispatcher implements HttpHandler {

    static final String PATH = "/resolver/";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String action = StandInServer.query(ex).get("action");
        HttpHandler handler = StandInServer.resolverAction(action == null ? "" : action);
        if (handler == null) {
            StandInServer.send(ex, 404, "text/plain", "no resolver action " + action);
        } else {
            handler.handle(ex);
        }
    }
}
