// Stand-in for the resolver's history delete links (action=deletehistory): removes one scan or all of a user's scans.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * ...&userid=..&action=deletehistory&all=true deletes the user's history; ...&barcode=.. deletes
 * that code's scans.
 */
public class HistoryDeleteService implements HttpHandler {

    static final String ACTION = "deletehistory";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = StandInServer.query(ex);
        String userId = params.get("userid");
        boolean all = "true".equalsIgnoreCase(params.get("all"));
        String barcode = params.get("barcode");
        if (userId == null || userId.length() == 0 || (!all && (barcode == null || barcode.length() == 0))) {
            StandInServer.send(ex, 400, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<system type=\"status\"><x name=\"code\">400</x><x name=\"message\">userid and barcode or all=true needed</x></system>\n");
            return;
        }
        StandInServer.store.deleteScans(userId, all ? null : barcode);
        StandInServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<system type=\"status\"><x name=\"code\">200</x><x name=\"message\">deleted</x></system>\n");
    }
}
