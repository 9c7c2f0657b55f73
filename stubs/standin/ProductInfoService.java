// Stand-in for the all-info product server: the catalogue product of a barcode or product key with its stores, prices and distances from the caller.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ProductInfoService implements HttpHandler {

    static final String PATH = "/allinfo/";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String code = URLDecoder.decode(path.substring(path.indexOf(PATH) + PATH.length()), StandardCharsets.UTF_8);
        JsonObject p = ProductSearchService.findProduct(code);
        if (p == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "unknown product " + code);
            ProductSearchService.sendJson(ex, 404, error);
            return;
        }
        Map<String, String> params = StandInServer.query(ex);
        Double lat = number(params.get("latitude"));
        Double lon = number(params.get("longitude"));

        JsonObject product = new JsonObject();
        product.addProperty("barcode", ProductSearchService.text(p, "barcode"));
        product.addProperty("name", plain(ProductSearchService.text(p, "title")));
        product.addProperty("description", ProductSearchService.text(p, "description"));
        product.addProperty("imageUrl", ProductSearchService.imageUrl(p));
        product.addProperty("productUrl", ProductSearchService.text(p, "productUrl"));

        List<JsonObject> stores = new ArrayList<JsonObject>();
        JsonObject prices = p.has("prices") ? p.getAsJsonObject("prices") : new JsonObject();
        for (JsonElement e : ProductSearchService.catalogue().getAsJsonArray("stores")) {
            JsonObject s = e.getAsJsonObject();
            String id = ProductSearchService.text(s, "id");
            if (!prices.has(id)) {
                continue;
            }
            double sLat = s.get("latitude").getAsDouble();
            double sLon = s.get("longitude").getAsDouble();
            JsonObject address = new JsonObject();
            address.addProperty("address1", ProductSearchService.text(s, "address1"));
            address.addProperty("city", ProductSearchService.text(s, "city"));
            address.addProperty("state", ProductSearchService.text(s, "state"));
            address.addProperty("postal", ProductSearchService.text(s, "postal"));
            JsonObject point = new JsonObject();
            point.addProperty("latitude", sLat);
            point.addProperty("longitude", sLon);
            JsonObject location = new JsonObject();
            location.addProperty("name", ProductSearchService.text(s, "name"));
            location.add("address", address);
            location.addProperty("phone", ProductSearchService.text(s, "phone"));
            location.add("location", point);
            if (lat != null && lon != null) {
                JsonObject distance = new JsonObject();
                distance.addProperty("distance", miles(lat, lon, sLat, sLon));
                distance.addProperty("units", "mi");
                location.add("distance", distance);
            }
            JsonObject storeProduct = new JsonObject();
            storeProduct.addProperty("productUrl", ProductSearchService.HOST + "/stores/" + id + "/"
                    + ProductSearchService.text(p, "productKey"));
            JsonObject storeInfo = new JsonObject();
            storeInfo.add("location", location);
            storeInfo.add("price", prices.get(id));
            storeInfo.add("product", storeProduct);
            JsonObject entry = new JsonObject();
            entry.add("storeInfo", storeInfo);
            stores.add(entry);
        }
        // nearest first when the caller's place is known, else cheapest first
        Collections.sort(stores, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(rank(a), rank(b));
            }
        });
        JsonArray storesInfo = new JsonArray();
        for (JsonObject s : stores) {
            storesInfo.add(s);
        }
        product.add("storesInfo", storesInfo);
        JsonObject result = new JsonObject();
        result.add("product", product);
        ProductSearchService.sendJson(ex, 200, result);
    }

    private static double rank(JsonObject entry) {
        JsonObject storeInfo = entry.getAsJsonObject("storeInfo");
        JsonObject location = storeInfo.getAsJsonObject("location");
        if (location.has("distance")) {
            return location.getAsJsonObject("distance").get("distance").getAsDouble();
        }
        return storeInfo.get("price").getAsDouble();
    }

    /** The title without its HTML character entities. */
    private static String plain(String html) {
        return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&amp;", "&");
    }

    private static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
