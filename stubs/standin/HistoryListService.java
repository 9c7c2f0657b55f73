// Stand-in for the resolver's history list (action=history): the XML list of the scans the server recorded for the user.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HistoryListService implements HttpHandler {

    static final String ACTION = "history";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = StandInServer.query(ex);
        String userId = params.get("userid");
        if (userId == null || userId.length() == 0) {
            StandInServer.send(ex, 400, "text/plain", "userid missing");
            return;
        }
        int pageSize = Integer.MAX_VALUE;
        try {
            if (params.containsKey("pagesize")) {
                pageSize = Integer.parseInt(params.get("pagesize"));
            }
        } catch (NumberFormatException e) {
            StandInServer.send(ex, 400, "text/plain", "bad pagesize");
            return;
        }
        String resolver = resolverRoot(ex);
        String account = "licenseid=" + enc(params.get("licenseid")) + "&sdkid=" + enc(params.get("sdkid"))
                + "&userid=" + enc(userId);
        SimpleDateFormat dates = new SimpleDateFormat("dd MMM yyyy HH:mm z", Locale.US);
        dates.setTimeZone(TimeZone.getTimeZone("GMT"));

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
        xml.append("<deletehistoryall>").append(StandInServer.xml(resolver + "?" + account + "&action=deletehistory&all=true"))
                .append("</deletehistoryall>\n<history>\n");
        List<Store.Scan> scans = StandInServer.store.scans(userId);
        // newest first
        for (int i = scans.size() - 1, n = 0; i >= 0 && n < pageSize; i--, n++) {
            Store.Scan scan = scans.get(i);
            String code = "barcode=" + enc(scan.barcode) + "&btype=" + enc(scan.barcodeType);
            xml.append("<historyitem>\n");
            property(xml, "img_res_id", scan.icon);
            property(xml, "line1_text", scan.title);
            property(xml, "img_url", scan.imageUrl);
            property(xml, "line2_text", dates.format(new Date(scan.time)));
            property(xml, "target", account + "&" + code + "&source=history");
            property(xml, "share_text", scan.title);
            property(xml, "share_linkurl", "http://barcodes.example/share?" + code);
            property(xml, "deletehistory_linkurl", resolver + "?" + account + "&action=deletehistory&" + code);
            property(xml, "favorite", String.valueOf(scan.favorite));
            xml.append("</historyitem>\n");
        }
        xml.append("</history>\n</response>\n");
        StandInServer.send(ex, 200, "text/xml", xml.toString());
    }

    private static void property(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append("<property name=\"").append(name).append("\">").append(StandInServer.xml(value))
                    .append("</property>\n");
        }
    }

    /** The resolver URL this request came to, without its query. */
    static String resolverRoot(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + host + ex.getRequestURI().getRawPath();
    }

    private static String enc(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
