// Stand-in for the live-feed service: the scans the resolver recorded (all users), newest first, as the feed XML.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * GET ...?feedtype=..&feedcount=N&appid=..&userid=..&language=..[&timestamp=ms]: at most N scans,
 * newest first, only those after the timestamp when one is given; each feed carries its own
 * timestamp, which the app sends back on its next poll.
 */
public class LiveFeedService implements HttpHandler {

    static final String PATH = "/livefeed/";

    private static final java.util.concurrent.atomic.AtomicInteger REQUESTS = new java.util.concurrent.atomic.AtomicInteger();

    /** How many feed requests arrived so far. */
    public static int requestCount() {
        return REQUESTS.get();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        REQUESTS.incrementAndGet();
        Map<String, String> params = StandInServer.query(ex);
        String userId = params.get("userid");
        if (userId == null || userId.length() == 0) {
            StandInServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<livefeed><status><statuscode>400</statuscode></status></livefeed>\n");
            return;
        }
        int count = Integer.MAX_VALUE;
        long after = -1;
        try {
            if (params.containsKey("feedcount"))
                count = Integer.parseInt(params.get("feedcount"));
            if (params.containsKey("timestamp"))
                after = Long.parseLong(params.get("timestamp"));
        } catch (NumberFormatException e) {
            StandInServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<livefeed><status><statuscode>400</statuscode></status></livefeed>\n");
            return;
        }
        SimpleDateFormat dates = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss", Locale.US);
        dates.setTimeZone(TimeZone.getTimeZone("GMT"));

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<livefeed>\n");
        xml.append("<status><statuscode>200</statuscode></status>\n<feedlist>\n");
        List<Store.Scan> scans = StandInServer.store.allScans();
        // newest first
        for (int i = scans.size() - 1, n = 0; i >= 0 && n < count; i--) {
            Store.Scan scan = scans.get(i);
            if (scan.time <= after)
                break;
            n++;
            xml.append("<feed>");
            element(xml, "scantime", dates.format(new Date(scan.time)));
            element(xml, "timestamp", Long.toString(scan.time));
            element(xml, "fulltitle", scan.title);
            element(xml, "barcodevalue", scan.barcode);
            element(xml, "barcodetype", scan.barcodeType);
            element(xml, "btype", scan.barcodeType);
            element(xml, "imageurl", scan.imageUrl);
            xml.append("</feed>\n");
        }
        xml.append("</feedlist>\n</livefeed>\n");
        StandInServer.send(ex, 200, "text/xml", xml.toString());
    }

    private static void element(StringBuilder xml, String name, String value) {
        if (value != null)
            xml.append('<').append(name).append('>').append(StandInServer.xml(value)).append("</").append(name).append('>');
    }
}
