// Stand-in for the app's servers: one local HTTP server (plus a proxy front that also answers https CONNECT) serving every stand-in service.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * start() runs the server on 127.0.0.1 and points the JVM's proxy settings (http and https) at it,
 * so the app's fixed host names reach it unchanged. Each service is one class, registered by one
 * line in registerServices() under the path prefix it serves; resolver actions (the action=
 * parameter of the resolver URL) are registered by name. Services share the in-memory store.
 */
public final class StandInServer {

    /** What the services have recorded (scans per user, registered users ...). */
    public static final Store store = new Store();

    private static final Map<String, HttpHandler> services = new ConcurrentHashMap<String, HttpHandler>();
    private static final Map<String, HttpHandler> resolverActions = new ConcurrentHashMap<String, HttpHandler>();
    private static HttpServer server;
    private static ProxyFront proxy;

    private StandInServer() {
    }

    private static void registerServices() {
        register(ResolverDispatcher.PATH, new ResolverDispatcher());
        registerAction(HistoryListService.ACTION, new HistoryListService());
        registerAction(ResolverService.ACTION, new ResolverService());
        registerAction(ResolverService.ACTION_EXEC, new ResolverService());
        registerAction(LicenseActivationService.ACTION, new LicenseActivationService());
        registerAction(UserProfileService.ACTION, new UserProfileService());
        register(AppUpdateService.PATH, new AppUpdateService());
        register(MobileUserService.PATH, new MobileUserService());
        register(LegalPagesService.PATH, new LegalPagesService());
        register(LikeService.PATH, new LikeService());
        register(ProductInfoService.PATH, new ProductInfoService());
        register(ProductSearchService.SEARCH_PATH, new ProductSearchService());
        register(ProductSearchService.IMAGE_PATH, new ProductSearchService());
        register(UrlShortenerService.API_PATH, new UrlShortenerService());
        register(UrlShortenerService.SHORT_PATH, new UrlShortenerService());
        register(LiveFeedService.PATH, new LiveFeedService());
        registerAction(HistoryDeleteService.ACTION, new HistoryDeleteService());
        register(TwitterApiService.OAUTH_PATH, new TwitterApiService());
        register(TwitterApiService.REST_PATH, new TwitterApiService());
        for (String path : BeaconService.PATHS) register(path, new BeaconService());
        register(SdkConfigService.PATH, SdkConfigService.INSTANCE);
        register(SdkNotificationEventService.PATH, SdkNotificationEventService.INSTANCE);
    }

    /** Starts the server once and sets the proxy settings; returns the proxy port. */
    public static synchronized int start() {
        if (proxy == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange ex) throws IOException {
                        dispatch(ex);
                    }
                });
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                proxy = new ProxyFront(server.getAddress().getPort());
                registerServices();
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        String port = String.valueOf(proxy.port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        proxy.trustItsCertificate();
        return proxy.port();
    }

    /** Serves requests whose path starts with pathPrefix (the longest matching prefix wins). */
    public static void register(String pathPrefix, HttpHandler handler) {
        services.put(pathPrefix, handler);
    }

    /** Serves resolver requests with this action= value. */
    public static void registerAction(String action, HttpHandler handler) {
        resolverActions.put(action, handler);
    }

    static HttpHandler resolverAction(String action) {
        return resolverActions.get(action);
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String best = null;
            for (String prefix : services.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            if (best == null) {
                send(ex, 404, "text/plain", "no stand-in service for " + path);
            } else {
                services.get(best).handle(ex);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- helpers for the services

    /** The query parameters, decoded (the first value of each name). */
    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<String, String>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                if (name.length() > 0 && !params.containsKey(name)) {
                    try {
                        params.put(name, URLDecoder.decode(value, "UTF-8"));
                    } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                        params.put(name, value);
                    }
                }
            }
        }
        return params;
    }

    public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** XML text with the five special characters escaped. */
    public static String xml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
