// Stand-in servers' shared in-memory store: what the services recorded (scans per user, registered users).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

    /** One scan the resolver recorded for a user. */
    public static final class Scan {
        public final String barcode;
        public final String barcodeType;
        public final String title;
        /** drawable name of the row's icon (e.g. icon_web) */
        public final String icon;
        public final String imageUrl;
        public final long time;
        public boolean favorite;

        public Scan(String barcode, String barcodeType, String title, String icon, String imageUrl, long time) {
            this.barcode = barcode;
            this.barcodeType = barcodeType;
            this.title = title;
            this.icon = icon;
            this.imageUrl = imageUrl;
            this.time = time;
        }
    }

    private final Map<String, List<Scan>> scans = new LinkedHashMap<String, List<Scan>>();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();

    public synchronized void addScan(String userId, Scan scan) {
        List<Scan> list = scans.get(userId);
        if (list == null) {
            list = new ArrayList<Scan>();
            scans.put(userId, list);
        }
        list.add(scan);
    }

    /** The user's scans, oldest first (a copy). */
    public synchronized List<Scan> scans(String userId) {
        List<Scan> list = scans.get(userId);
        return list == null ? new ArrayList<Scan>() : new ArrayList<Scan>(list);
    }

    /** Every user's scans, oldest first (a copy). */
    public synchronized List<Scan> allScans() {
        List<Scan> all = new ArrayList<Scan>();
        for (List<Scan> list : scans.values()) {
            all.addAll(list);
        }
        all.sort((a, b) -> Long.compare(a.time, b.time));
        return all;
    }

    /** Removes the user's scans of this barcode (all of them when barcode is null). */
    public synchronized void deleteScans(String userId, String barcode) {
        List<Scan> list = scans.get(userId);
        if (list != null) {
            if (barcode == null) {
                list.clear();
            } else {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (barcode.equals(list.get(i).barcode)) {
                        list.remove(i);
                    }
                }
            }
        }
    }

    /** Records (or updates) a registered user with the facts the registration sent. */
    public synchronized void putUser(String userId, Map<String, String> facts) {
        Map<String, String> user = users.get(userId);
        if (user == null) {
            user = new LinkedHashMap<String, String>();
            users.put(userId, user);
        }
        user.putAll(facts);
    }

    /** The registered user's facts (a copy), or null. */
    public synchronized Map<String, String> user(String userId) {
        Map<String, String> user = users.get(userId);
        return user == null ? null : new LinkedHashMap<String, String>(user);
    }
}
