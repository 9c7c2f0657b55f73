// Stand-in for the URL shortener server: gives each long URL a short code and redirects the short link to it.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UrlShortenerService implements HttpHandler {

    static final String API_PATH = "/urlshortener/v1/url";
    static final String SHORT_PATH = "/s/";
    static final String SHORT_HOST = "http://goo.gl";
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /** Long URLs by code number - 1, shared by the API and the short-link paths. */
    private static final List<String> sLongUrls = new ArrayList<String>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith(SHORT_PATH)) {
            String longUrl = lookup(path.substring(SHORT_PATH.length()));
            if (longUrl == null) {
                ProductSearchService.send(ex, 404, "text/plain", new byte[0]);
            } else {
                ex.getResponseHeaders().set("Location", longUrl);
                ProductSearchService.send(ex, 301, "text/plain", new byte[0]);
            }
            return;
        }
        String longUrl = StandInServer.query(ex).get("longUrl");
        JsonObject result = new JsonObject();
        if (longUrl == null || !(longUrl.startsWith("http://") || longUrl.startsWith("https://"))) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("message", "Invalid value for longUrl");
            result.add("error", error);
            ProductSearchService.sendJson(ex, 400, result);
            return;
        }
        result.addProperty("kind", "urlshortener#url");
        result.addProperty("id", SHORT_HOST + SHORT_PATH + code(longUrl));
        result.addProperty("longUrl", longUrl);
        ProductSearchService.sendJson(ex, 200, result);
    }

    private static synchronized String code(String longUrl) {
        int index = sLongUrls.indexOf(longUrl);
        if (index < 0) {
            sLongUrls.add(longUrl);
            index = sLongUrls.size() - 1;
        }
        StringBuilder code = new StringBuilder();
        int n = index + 1;
        while (n > 0) {
            code.insert(0, DIGITS.charAt(n % DIGITS.length()));
            n /= DIGITS.length();
        }
        return code.toString();
    }

    private static synchronized String lookup(String code) {
        int n = 0;
        for (char c : code.toCharArray()) {
            int d = DIGITS.indexOf(c);
            if (d < 0) {
                return null;
            }
            n = n * DIGITS.length() + d;
        }
        return n >= 1 && n <= sLongUrls.size() ? sLongUrls.get(n - 1) : null;
    }
}
