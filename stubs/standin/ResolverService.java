// Stand-in for the barcode resolver server (action "" and "exec"): reads barcode/btype and answers with the action XML the app parses.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * GET {root}?...&barcode=..&btype=.. resolves a code: a URL gives a web action, tel: a call,
 * MECARD/vCard a contact (plus call, e-mail and web where the card has them), SMSTO/sms: an SMS,
 * mailto/MATMSG an e-mail, MMSTO/mms: an MMS, VEVENT a calendar entry, an EAN/UPC product code a
 * product page, anything else a note. Each resolved scan is recorded for its user. action=exec
 * serves the page an action's wpexecurl opens. Other action= values go to their own classes
 * (StandInServer.registerAction). A code the same user has scanned before gets an info node,
 * "Scanned N times".
 */
public class ResolverService implements HttpHandler {

    static final String ACTION = "";
    static final String ACTION_EXEC = "exec";

    static final int TEL = 1, CONTACT = 2, SMS = 3, EMAIL = 4, MMS = 5, WEB = 7, CALENDAR = 8, NOTE = 9;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        if (ACTION_EXEC.equals(q.get("action"))) {
            StandInServer.send(ex, 200, "text/html", execPage(q));
            return;
        }
        String barcode = q.get("barcode");
        if (barcode == null || barcode.trim().length() == 0) {
            StandInServer.send(ex, 200, "text/xml", statusXml(1, "no barcode given"));
            return;
        }
        Resolution r = resolve(barcode, q.containsKey("btype") ? q.get("btype") : "");
        String execRoot = "http://" + host(ex) + ex.getRequestURI().getRawPath() + "?action=" + ACTION_EXEC;
        int times = record(q, barcode, r);
        if (times > 1) {
            r.info = "Scanned " + times + " times";
        }
        StandInServer.send(ex, 200, "text/xml", r.toXml(execRoot, barcode));
    }

    /** The resolved form of one code: a title and its actions in order. */
    static class Resolution {
        String title;
        String btype;
        String imageUrl;
        String info;
        final List<Action> actions = new ArrayList<Action>();

        Action add(int typeid, String title) {
            Action a = new Action(typeid, title);
            actions.add(a);
            return a;
        }

        String toXml(String execRoot, String barcode) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
            sb.append("<system type=\"status\"><property name=\"code\" type=\"tx\">0</property>")
                    .append("<property name=\"message\" type=\"tx\">OK</property></system>");
            sb.append("<system type=\"barcode\">").append(prop("value", barcode)).append(prop("type", btype))
                    .append(prop("title", title)).append("</system>");
            if (info != null) {
                sb.append("<system type=\"info\">").append(prop("info", info)).append("</system>");
            }
            for (Action a : actions) {
                sb.append("<action title=\"").append(esc(a.title)).append("\" typeid=\"").append(a.typeid).append('"');
                if (a.handler != null) {
                    sb.append(" handler=\"").append(esc(a.handler)).append('"');
                }
                if (a.prompt != null) {
                    sb.append(" prompt=\"").append(esc(a.prompt)).append('"');
                }
                sb.append('>').append(a.props);
                String exec = a.typeid == WEB ? a.url : execRoot + "&typeid=" + a.typeid + "&barcode=" + enc(barcode);
                sb.append(prop("wpexecurl", exec)).append("</action>");
            }
            return sb.append("</response>").toString();
        }
    }

    static class Action {
        final int typeid;
        final String title;
        String handler;
        String prompt;
        String url;
        final StringBuilder props = new StringBuilder();

        Action(int typeid, String title) {
            this.typeid = typeid;
            this.title = title;
        }

        Action p(String name, String value) {
            if (value != null && value.length() > 0) {
                props.append(prop(name, value));
            }
            if ("url".equals(name)) {
                url = value;
            }
            return this;
        }

        /** A date property: the time in attributes, the same in iCalendar form as text. */
        Action date(String name, int[] t) {
            props.append(String.format(Locale.US,
                    "<property name=\"%s\" type=\"dt\" yr=\"%d\" mon=\"%d\" dat=\"%d\" hr=\"%d\" min=\"%d\">%04d%02d%02dT%02d%02d00Z</property>",
                    name, t[0], t[1], t[2], t[3], t[4], t[0], t[1], t[2], t[3], t[4]));
            return this;
        }
    }

    // ------------------------------------------------------------------ resolving

    static Resolution resolve(String value, String btype) {
        Resolution r = new Resolution();
        r.btype = btype;
        String v = value.trim();
        String lower = v.toLowerCase(Locale.US);
        Matcher m;

        if (isProductCode(v, btype)) {
            product(r, v);
        } else if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.")) {
            String url = lower.startsWith("www.") ? "http://" + v : v;
            r.title = "Website";
            Action a = r.add(WEB, "Open website").p("url", url);
            a.prompt = url;
        } else if (lower.startsWith("tel:")) {
            r.title = "Phone number";
            r.add(TEL, "Call " + v.substring(4)).p("number", v.substring(4));
        } else if (lower.startsWith("mecard:")) {
            contact(r, meCard(v.substring(7)));
        } else if (lower.startsWith("begin:vcard")) {
            contact(r, vCard(v));
        } else if ((m = Pattern.compile("(?is)^smsto:([^:]*)(?::(.*))?$").matcher(v)).matches()) {
            r.title = "SMS";
            r.add(SMS, "Send SMS to " + m.group(1)).p("number", m.group(1)).p("message", m.group(2));
        } else if (lower.startsWith("sms:")) {
            Map<String, String> uq = uriQuery(v.substring(4));
            r.title = "SMS";
            r.add(SMS, "Send SMS to " + uq.get("")).p("number", uq.get("")).p("message", uq.get("body"));
        } else if ((m = Pattern.compile("(?is)^mmsto:([^:]*)(?::(.*))?$").matcher(v)).matches()) {
            r.title = "MMS";
            r.add(MMS, "Send MMS to " + m.group(1)).p("number", m.group(1)).p("body", m.group(2));
        } else if (lower.startsWith("mms:")) {
            Map<String, String> uq = uriQuery(v.substring(4));
            r.title = "MMS";
            r.add(MMS, "Send MMS to " + uq.get("")).p("number", uq.get("")).p("subject", uq.get("subject"))
                    .p("body", uq.get("body"));
        } else if (lower.startsWith("mailto:")) {
            Map<String, String> uq = uriQuery(v.substring(7));
            r.title = "E-mail";
            r.add(EMAIL, "Send e-mail to " + uq.get("")).p("to", uq.get("")).p("subject", uq.get("subject"))
                    .p("body", uq.get("body"));
        } else if (lower.startsWith("matmsg:")) {
            Map<String, List<String>> f = fields(v.substring(7));
            r.title = "E-mail";
            r.add(EMAIL, "Send e-mail to " + first(f, "TO")).p("to", first(f, "TO")).p("subject", first(f, "SUB"))
                    .p("body", first(f, "BODY"));
        } else if (lower.contains("begin:vevent")) {
            event(r, v);
        } else {
            r.title = "Text";
            r.add(NOTE, "Text").p("message", v);
        }
        return r;
    }

    /** A product page: the catalogue's product when it knows the code, else the product info page. */
    static void product(Resolution r, String code) {
        JsonObject p;
        try {
            p = ProductSearchService.findProduct(code);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String url = "http://barcodes.example/allinfo/" + code;
        r.title = "Product " + code;
        if (p != null) {
            r.title = StringEscapeUtils.unescapeHtml(ProductSearchService.text(p, "title"));
            r.imageUrl = ProductSearchService.imageUrl(p);
            if (ProductSearchService.text(p, "productUrl") != null) {
                url = ProductSearchService.text(p, "productUrl");
            }
        }
        Action a = r.add(WEB, "Product details").p("url", url);
        a.handler = "webview";
    }

    /** EAN-8, UPC-A, EAN-13 (and UPC-E from a 1-D scan) with a valid check digit. */
    static boolean isProductCode(String v, String btype) {
        String t = btype == null ? "" : btype.trim().toUpperCase(Locale.US);
        boolean eanUpcType = t.equals("[E0") || t.equals("ZEAN_13") || t.equals("ZEAN_8") || t.equals("ZUPC_A")
                || t.equals("ZUPC_E");
        if (!v.matches("\\d+")) {
            return false;
        }
        if (eanUpcType && (t.equals("ZUPC_E") || v.length() == 6)) {
            return true;
        }
        if (v.length() != 8 && v.length() != 12 && v.length() != 13) {
            return false;
        }
        if (!eanUpcType && !(t.equals("TEXT") || t.equals("1D") || t.isEmpty())) {
            return false;
        }
        int sum = 0;
        for (int i = v.length() - 2, w = 3; i >= 0; i--, w = 4 - w) {
            sum += (v.charAt(i) - '0') * w;
        }
        return (10 - sum % 10) % 10 == v.charAt(v.length() - 1) - '0';
    }

    /** Contact fields by the names ContactActionData reads. */
    static void contact(Resolution r, Map<String, String> c) {
        String name = c.get("name");
        if (name == null || name.isEmpty()) {
            name = (nz(c.get("firstname")) + " " + nz(c.get("lastname"))).trim();
        }
        r.title = name.isEmpty() ? "Contact" : name;
        Action a = r.add(CONTACT, "Add contact");
        for (Map.Entry<String, String> e : c.entrySet()) {
            a.p(e.getKey(), e.getValue());
        }
        String phone = c.containsKey("cellphone") ? c.get("cellphone")
                : c.containsKey("homephone") ? c.get("homephone") : c.get("workphone");
        if (phone != null) {
            r.add(TEL, "Call " + phone).p("number", phone);
        }
        if (c.get("email") != null) {
            r.add(EMAIL, "Send e-mail").p("to", c.get("email"));
        }
        if (c.get("website") != null) {
            String url = c.get("website").toLowerCase(Locale.US).startsWith("http") ? c.get("website")
                    : "http://" + c.get("website");
            r.add(WEB, "Open website").p("url", url);
        }
    }

    static Map<String, String> meCard(String body) {
        Map<String, List<String>> f = fields(body);
        Map<String, String> c = new LinkedHashMap<String, String>();
        String n = first(f, "N");
        if (n != null) {
            int comma = n.indexOf(',');
            if (comma >= 0) {
                c.put("lastname", n.substring(0, comma).trim());
                c.put("firstname", n.substring(comma + 1).trim());
            } else {
                c.put("name", n.trim());
            }
        }
        phones(c, f.get("TEL"));
        List<String> mails = f.get("EMAIL");
        if (mails != null) {
            c.put("email", mails.get(0));
            if (mails.size() > 1) {
                c.put("email2", mails.get(1));
            }
        }
        putIf(c, "address", first(f, "ADR"));
        putIf(c, "company", first(f, "ORG"));
        putIf(c, "notes", first(f, "NOTE"));
        putIf(c, "website", first(f, "URL"));
        return c;
    }

    static void phones(Map<String, String> c, List<String> tels) {
        if (tels == null) {
            return;
        }
        String[] slots = {"cellphone", "homephone", "workphone"};
        for (int i = 0; i < tels.size() && i < slots.length; i++) {
            c.put(slots[i], tels.get(i));
        }
    }

    static Map<String, String> vCard(String text) {
        Map<String, String> c = new LinkedHashMap<String, String>();
        List<String> otherPhones = new ArrayList<String>();
        for (String[] line : contentLines(text)) {
            String name = line[0], params = line[1], val = line[2];
            if (name.equals("FN")) {
                c.put("name", val);
            } else if (name.equals("N")) {
                String[] p = val.split(";", -1);
                putIf(c, "lastname", p[0]);
                if (p.length > 1) {
                    putIf(c, "firstname", p[1]);
                }
            } else if (name.equals("TEL")) {
                String slot = params.contains("CELL") ? "cellphone" : params.contains("HOME") ? "homephone"
                        : params.contains("WORK") ? "workphone" : null;
                if (slot != null && !c.containsKey(slot)) {
                    c.put(slot, val);
                } else {
                    otherPhones.add(val);
                }
            } else if (name.equals("EMAIL")) {
                putIf(c, c.containsKey("email") ? "email2" : "email", val);
            } else if (name.equals("ORG")) {
                putIf(c, "company", val.replace(';', ' ').trim());
            } else if (name.equals("TITLE")) {
                putIf(c, "jobtitle", val);
            } else if (name.equals("ADR")) {
                String[] p = val.split(";", -1);
                String[] keys = {null, "street2", "street1", "city", "state", "zip", "country"};
                for (int i = 1; i < p.length && i < keys.length; i++) {
                    putIf(c, keys[i], p[i]);
                }
            } else if (name.equals("NOTE")) {
                putIf(c, "notes", val);
            } else if (name.equals("URL")) {
                putIf(c, "website", val);
            }
        }
        for (String slot : new String[] {"cellphone", "homephone", "workphone"}) {
            if (!c.containsKey(slot) && !otherPhones.isEmpty()) {
                c.put(slot, otherPhones.remove(0));
            }
        }
        return c;
    }

    static void event(Resolution r, String text) {
        String summary = "", location = "";
        int[] start = null, end = null;
        boolean inEvent = false;
        for (String[] line : contentLines(text)) {
            if (line[0].equals("BEGIN") && line[2].equalsIgnoreCase("VEVENT")) {
                inEvent = true;
            } else if (line[0].equals("END") && line[2].equalsIgnoreCase("VEVENT")) {
                inEvent = false;
            } else if (inEvent && line[0].equals("SUMMARY")) {
                summary = line[2];
            } else if (inEvent && line[0].equals("LOCATION")) {
                location = line[2];
            } else if (inEvent && line[0].equals("DTSTART")) {
                start = icalTime(line[2]);
            } else if (inEvent && line[0].equals("DTEND")) {
                end = icalTime(line[2]);
            }
        }
        r.title = summary.isEmpty() ? "Event" : summary;
        Action a = r.add(CALENDAR, "Add to calendar").p("summary", summary).p("location", location);
        if (start != null) {
            a.date("startdate", start);
            a.date("enddate", end != null ? end : new int[] {start[0], start[1], start[2], start[3] + 1, start[4]});
        }
    }

    /** yyyyMMdd[THHmm[ss]][Z] → {year, month 1-12, day, hour, minute}. */
    static int[] icalTime(String s) {
        Matcher m = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(?:T(\\d{2})(\\d{2}).*)?").matcher(s.trim());
        if (!m.matches()) {
            return null;
        }
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5))};
    }

    /** Unfolded "NAME;PARAMS:value" lines → {NAME, PARAMS, value}. */
    static List<String[]> contentLines(String text) {
        List<String[]> out = new ArrayList<String[]>();
        for (String raw : text.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            int colon = raw.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String head = raw.substring(0, colon).toUpperCase(Locale.US);
            int semi = head.indexOf(';');
            String name = semi < 0 ? head : head.substring(0, semi);
            String params = semi < 0 ? "" : head.substring(semi + 1);
            out.add(new String[] {name.trim(), params, raw.substring(colon + 1).trim()});
        }
        return out;
    }

    /** "KEY:value;KEY:value;;" (MECARD, MATMSG) with "\;" escapes → KEY → values. */
    static Map<String, List<String>> fields(String body) {
        Map<String, List<String>> f = new LinkedHashMap<String, List<String>>();
        StringBuilder cur = new StringBuilder();
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (ch == '\\' && i + 1 < body.length()) {
                cur.append(body.charAt(++i));
            } else if (ch == ';') {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        parts.add(cur.toString());
        for (String p : parts) {
            int colon = p.indexOf(':');
            if (colon > 0) {
                String key = p.substring(0, colon).trim().toUpperCase(Locale.US);
                String val = p.substring(colon + 1).trim();
                if (!val.isEmpty()) {
                    f.computeIfAbsent(key, k -> new ArrayList<String>()).add(val);
                }
            }
        }
        return f;
    }

    /** "target?k=v&k=v" → "" → target, k → decoded v ('+' is literal in sms:, mms: and mailto: URIs). */
    static Map<String, String> uriQuery(String s) {
        s = s.replace("+", "%2B");
        Map<String, String> m = new LinkedHashMap<String, String>();
        int qm = s.indexOf('?');
        m.put("", dec(qm < 0 ? s : s.substring(0, qm)));
        if (qm >= 0) {
            for (Map.Entry<String, String> e : query(s.substring(qm + 1)).entrySet()) {
                m.put(e.getKey().toLowerCase(Locale.US), e.getValue());
            }
        }
        return m;
    }

    // ------------------------------------------------------------------ recording

    /** Keeps the scan for the user's history list and the live feed; returns how often the user has scanned the code. */
    static int record(Map<String, String> q, String barcode, Resolution r) {
        String user = q.containsKey("userid") ? q.get("userid") : "";
        String[] icons = {"icon_qm", "icon_tel", "icon_contact", "icon_sms", "icon_email", "icon_mms", "icon_qm",
                "icon_web", "icon_calendar", "icon_note"};
        String icon = r.actions.isEmpty() ? "icon_qm" : icons[r.actions.get(0).typeid];
        StandInServer.store.addScan(user,
                new Store.Scan(barcode, r.btype, r.title, icon, r.imageUrl, System.currentTimeMillis()));
        int times = 0;
        for (Store.Scan s : StandInServer.store.scans(user)) {
            if (s.barcode.equals(barcode)) {
                times++;
            }
        }
        return times;
    }

    // ------------------------------------------------------------------ the wpexecurl page

    /** A plain page that shows the content of a code and links to what its action does. */
    static String execPage(Map<String, String> q) {
        String barcode = nz(q.get("barcode"));
        Resolution r = resolve(barcode, "");
        StringBuilder sb = new StringBuilder("<html><head><title>").append(esc(r.title)).append("</title></head><body>");
        sb.append("<h1>").append(esc(r.title)).append("</h1><pre>").append(esc(barcode)).append("</pre>");
        for (Action a : r.actions) {
            if (String.valueOf(a.typeid).equals(q.get("typeid"))) {
                sb.append("<p>").append(esc(a.title)).append("</p>");
            }
        }
        return sb.append("</body></html>").toString();
    }

    // ------------------------------------------------------------------ helpers

    static String statusXml(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><system type=\"status\">" + prop("code", "" + code)
                + prop("message", message) + "</system></response>";
    }

    static String prop(String name, String value) {
        return "<property name=\"" + esc(name) + "\" type=\"tx\">" + esc(nz(value)) + "</property>";
    }

    static void putIf(Map<String, String> c, String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            c.put(key, value.trim());
        }
    }

    static String first(Map<String, List<String>> f, String key) {
        List<String> l = f.get(key);
        return l == null ? null : l.get(0);
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String esc(String s) {
        return StandInServer.xml(s);
    }

    static String enc(String s) {
        return URLEncoder.encode(nz(s), StandardCharsets.UTF_8);
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null ? h : "barcodes.example";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null) {
            return m;
        }
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) {
                continue;
            }
            int eq = kv.indexOf('=');
            m.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
        }
        return m;
    }

}
