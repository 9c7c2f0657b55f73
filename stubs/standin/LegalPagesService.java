// Stand-in for the web site's legal pages: serves the terms and privacy documents kept in stubs/standin/legal.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LegalPagesService implements HttpHandler {

    static final String PATH = "/legal/";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getRawPath().substring(PATH.length());
        File file = new File("stubs/standin/legal", name);
        if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
            StandInServer.send(ex, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        StandInServer.send(ex, 200, "text/html", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
