// Stand-in servers' front door: an HTTP proxy on 127.0.0.1 that passes plain requests to the stand-in server and opens https CONNECT tunnels with a local certificate.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

final class ProxyFront {

    /** Host names the local certificate is made for (https hosts the app and SDKs call). */
    private static final String[] TLS_HOSTS = {"*.example", "*.barcodes.example", "*.acme.example", "localhost"};
    private static final char[] PASSWORD = "standin".toCharArray();

    private final int backendPort;
    private final ServerSocket serverSocket;
    private final KeyStore keyStore;
    private final SSLContext serverTls;

    ProxyFront(int backendPort) throws IOException {
        this.backendPort = backendPort;
        try {
            keyStore = loadOrMakeKeyStore();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            serverTls = SSLContext.getInstance("TLS");
            serverTls.init(kmf.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("local certificate not available", e);
        }
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "standin-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    /**
     * Makes https clients of this JVM trust the local certificate (besides the usual
     * authorities): the default SSL context, HttpsURLConnection, and a trust-store file for
     * libraries that build their own.
     */
    void trustItsCertificate() {
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            String cacerts = System.getProperty("java.home") + "/lib/security/cacerts";
            if (new File(cacerts).isFile()) {
                KeyStore system = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = new FileInputStream(cacerts)) {
                    system.load(in, null);
                }
                for (Enumeration<String> e = system.aliases(); e.hasMoreElements(); ) {
                    String alias = e.nextElement();
                    Certificate cert = system.getCertificate(alias);
                    if (cert != null) {
                        trust.setCertificateEntry(alias, cert);
                    }
                }
            }
            trust.setCertificateEntry("standin", keyStore.getCertificate("standin"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
            File file = new File(System.getProperty("java.io.tmpdir"), "standin-trust-" + ProcessHandle.current().pid() + ".p12");
            try (OutputStream out = new FileOutputStream(file)) {
                trust.store(out, PASSWORD);
            }
            file.deleteOnExit();
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException("could not trust the local certificate", e);
        }
    }

    /** The key store with the local certificate, made once with the JDK's keytool and kept in the temp folder. */
    private static KeyStore loadOrMakeKeyStore() throws Exception {
        StringBuilder san = new StringBuilder("SAN=");
        for (int i = 0; i < TLS_HOSTS.length; i++) {
            san.append(i == 0 ? "" : ",").append("dns:").append(TLS_HOSTS[i]);
        }
        san.append(",ip:127.0.0.1");
        File file = new File(System.getProperty("java.io.tmpdir"),
                "standin-tls-" + Integer.toHexString(san.toString().hashCode()) + ".p12");
        if (!file.isFile()) {
            File tmp = new File(file.getPath() + "." + ProcessHandle.current().pid());
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=stand-in server", "-ext", san.toString(),
                    "-storetype", "PKCS12", "-keystore", tmp.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0 || !tmp.renameTo(file)) {
                tmp.delete();
                if (!file.isFile()) {
                    throw new IOException("keytool could not make the local certificate");
                }
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket client = serverSocket.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "standin-proxy-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            byte[] head = readHead(in);
            if (head == null) {
                client.close();
                return;
            }
            String firstLine = new String(head, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
            Socket backend = new Socket(InetAddress.getByName("127.0.0.1"), backendPort);
            if (firstLine.startsWith("CONNECT ")) {
                String target = firstLine.split(" ")[1];
                String host = target.contains(":") ? target.substring(0, target.lastIndexOf(':')) : target;
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(client, host, client.getPort(), true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                pipe(tls, backend);
            } else {
                backend.getOutputStream().write(head);
                pipe(client, backend);
            }
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The request line and headers, up to and including the blank line. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            state = (b == '\r' && (state == 0 || state == 2)) ? state + 1
                    : (b == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            if (state == 4) {
                return head.toByteArray();
            }
        }
        return null;
    }

    /** Copies both ways until either side closes. */
    private static void pipe(final Socket a, final Socket b) throws IOException {
        Thread back = new Thread(new Runnable() {
            @Override
            public void run() {
                copy(b, a);
            }
        }, "standin-proxy-pipe");
        back.setDaemon(true);
        back.start();
        copy(a, b);
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
            } catch (IOException ignored) {
            }
            try {
                to.close();
            } catch (IOException ignored) {
            }
        }
    }
}
