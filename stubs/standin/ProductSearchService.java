// Stand-in for the product search server: searches the catalogue data file by keyword and serves its product images.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

public class ProductSearchService implements HttpHandler {

    static final String SEARCH_PATH = "/productsearch/";
    static final String IMAGE_PATH = "/productimages/";
    static final String HOST = "http://barcodes.example";
    private static JsonObject sCatalogue;

    /** The catalogue data file stubs/standin/product_catalogue.json. */
    static synchronized JsonObject catalogue() throws IOException {
        if (sCatalogue == null) {
            File file = new File("stubs/standin/product_catalogue.json");
            sCatalogue = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
        return sCatalogue;
    }

    /** The catalogue product with this barcode or product key, or null. */
    static JsonObject findProduct(String code) throws IOException {
        for (JsonElement e : catalogue().getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (code.equals(text(p, "barcode")) || code.equals(text(p, "productKey"))) {
                return p;
            }
        }
        return null;
    }

    static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String imageUrl(JsonObject p) {
        String key = text(p, "productKey");
        return key == null ? null : HOST + IMAGE_PATH + key + ".png";
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static void sendJson(HttpExchange ex, int status, JsonObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith(IMAGE_PATH)) {
            String key = path.substring(IMAGE_PATH.length()).replace(".png", "");
            if (findProduct(key) == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "image/png", Files.readAllBytes(new File("stubs/standin/product_image.png").toPath()));
            }
            return;
        }
        String keyword = URLDecoder.decode(path.substring(path.indexOf(SEARCH_PATH) + SEARCH_PATH.length()),
                StandardCharsets.UTF_8).trim().toLowerCase(Locale.US);
        Map<String, String> params = StandInServer.query(ex);
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 100;
        JsonArray found = new JsonArray();
        String[] words = keyword.split("\\s+");
        for (JsonElement e : catalogue().getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            // every query word starts a word of the title or keywords
            String[] tokens = (text(p, "title") + " " + text(p, "keywords")).toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+");
            boolean all = keyword.length() > 0;
            for (String w : words) {
                boolean found1 = false;
                for (String t : tokens) {
                    found1 |= t.startsWith(w);
                }
                all &= found1;
            }
            if (all && found.size() < limit) {
                JsonObject item = new JsonObject();
                item.addProperty("productKey", text(p, "productKey"));
                item.addProperty("barcode", text(p, "barcode"));
                item.addProperty("title", text(p, "title"));
                item.addProperty("imageUrl", imageUrl(p));
                item.addProperty("productUrl", text(p, "productUrl"));
                found.add(item);
            }
        }
        JsonObject result = new JsonObject();
        result.add("products", found);
        sendJson(ex, 200, result);
    }
}
