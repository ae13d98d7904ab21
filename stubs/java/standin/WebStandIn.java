// Stand-in for the web server `apk.url` that SplashScreen reads through Url (an HttpsURLConnection):
// an HTTPS server (com.sun.net.httpserver.HttpsServer) on 127.0.0.1:8443. Its key comes from the
// PKCS12 keystore named by the system property `standin.keystore` (default target/standin.p12,
// password changeit), which the build makes with keytool; when the file is missing it is made here
// with the same keytool command. The JVM that runs the app trusts it (-Djavax.net.ssl.trustStore).
// Routes, answered in the shapes SplashScreen parses:
//   /getUrlSocketIO.php          urlSocketIO=http://127.0.0.1:3001<br>
//   /getGestionPub.php           gestionPub=<on|off><br>             (setGestionPub, default off)
//   /infosFichierTraces.php      logs `contenu`, answers file=ChessExpress.apk;date=<millis><br>
//                                (millis 0: no newer apk is published here)
//   /files/ChessExpress.apk      a few bytes standing for the apk
// How it starts: WebStandIn.start() (idempotent), or `java standin.WebStandIn`, which starts it and
// blocks; StandIns.startAll() starts it with the other stand-ins.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8443;
    public static final String URL = "https://" + HOST + ":" + PORT + "/";
    public static final String KEYSTORE_PROPERTY = "standin.keystore";
    public static final String DEFAULT_KEYSTORE = "target/standin.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final String APK_NAME = "ChessExpress.apk";

    /**
     * The settings live in system properties so that every class loader of the JVM (Robolectric
     * sandboxes load their own copy of this class) sees the values the server answers with.
     */
    static final String GESTION_PUB_PROPERTY = "standin.web.gestionPub";

    private static boolean started;

    private WebStandIn() {}

    /** "on" or "off", answered by getGestionPub.php. */
    public static void setGestionPub(String onOff) {
        System.setProperty(GESTION_PUB_PROPERTY, onOff);
    }

    public static String getGestionPub() {
        return System.getProperty(GESTION_PUB_PROPERTY, "off");
    }

    /**
     * Starts the server once. When the port is already taken (the stand-in started by another
     * class loader of this JVM or by another process), that server is used as it is.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            SSLContext ssl = sslContext(keystore());
            HttpsServer s = HttpsServer.create();
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", WebStandIn::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-web");
                t.setDaemon(true);
                return t;
            }));
            try {
                s.bind(new InetSocketAddress(HOST, PORT), 0);
            } catch (BindException e) {
                System.out.println("[WebStandIn] " + HOST + ":" + PORT + " already in use, using the server there (" + e + ")");
                started = true;
                return;
            }
            s.start();
            started = true;
            System.out.println("[WebStandIn] https on " + URL + " (keystore " + keystore() + ")");
        } catch (Exception e) {
            throw new IllegalStateException("WebStandIn cannot start: " + e, e);
        }
    }

    // ---------------------------------------------------------------- routes

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            System.out.println("[WebStandIn] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (path.endsWith("/getUrlSocketIO.php")) {
                text(exchange, 200, "urlSocketIO=" + GameServerStandIn.URL + "<br>");
            } else if (path.endsWith("/getGestionPub.php")) {
                text(exchange, 200, "gestionPub=" + getGestionPub() + "<br>");
            } else if (path.endsWith("/infosFichierTraces.php")) {
                System.out.println("[WebStandIn] traces " + query.getOrDefault("file", "") + " : " + query.getOrDefault("contenu", ""));
                String file = query.getOrDefault("file", APK_NAME);
                text(exchange, 200, "file=" + (file.isEmpty() ? APK_NAME : file) + ";date=0<br>");
            } else if (path.endsWith("/files/" + APK_NAME)) {
                byte[] body = "PK stand-in apk\n".getBytes(StandardCharsets.ISO_8859_1);
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                send(exchange, 200, body);
            } else {
                text(exchange, 404, "not found<br>");
            }
        } finally {
            exchange.close();
        }
    }

    private static void text(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
        send(exchange, status, body.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query parameters, decoded leniently (the app sends raw text, with only spaces escaped). */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- key

    static File keystore() {
        return new File(System.getProperty(KEYSTORE_PROPERTY, DEFAULT_KEYSTORE));
    }

    private static SSLContext sslContext(File file) throws Exception {
        if (!file.isFile()) {
            makeKeystore(file);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** The build's keytool command, for a start without the build's keystore. */
    private static void makeKeystore(File file) throws IOException, InterruptedException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !file.isFile()) {
            throw new IOException("keytool failed: " + output);
        }
        System.out.println("[WebStandIn] made keystore " + file);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        new CountDownLatch(1).await();
    }
}
