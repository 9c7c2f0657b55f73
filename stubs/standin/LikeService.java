// Stand-in for the like server: counts likes per barcode.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LikeService implements HttpHandler {

    static final String PATH = "/like";
    private final Map<String, Integer> mLikes = new HashMap<String, Integer>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String barcode = StandInServer.query(ex).get("barcode");
        JsonObject result = new JsonObject();
        if (barcode == null || barcode.trim().length() == 0) {
            result.addProperty("status", "error");
            result.addProperty("message", "no barcode");
            ProductSearchService.sendJson(ex, 400, result);
            return;
        }
        int likes;
        synchronized (mLikes) {
            Integer old = mLikes.get(barcode);
            likes = (old == null ? 0 : old) + 1;
            mLikes.put(barcode, likes);
        }
        result.addProperty("status", "ok");
        result.addProperty("barcode", barcode);
        result.addProperty("likes", likes);
        ProductSearchService.sendJson(ex, 200, result);
    }
}
