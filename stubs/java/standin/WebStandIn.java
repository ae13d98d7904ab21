// Stand-in for the web server `apk.url` that SplashScreen reads through Url (an HttpsURLConnection):
// an HTTPS server (com.sun.net.httpserver.HttpsServer) on 127.0.0.1:8443. Its key comes from the
// PKCS12 keystore named by the system property `standin.keystore` (default target/standin.p12,
// password changeit), which the build makes with keytool; when the file is missing it is made here
// with the same keytool command. trustInThisJvm() makes the running JVM trust that certificate.
// Routes, answered in the shapes SplashScreen parses:
//   /getUrlSocketIO.php          urlSocketIO=http://127.0.0.1:3001<br>
//   /getGestionPub.php           gestionPub=<on|off><br>             (setGestionPub, default off)
//   /infosFichierTraces.php      logs `contenu`, answers file=ChessExpress.apk;date=<millis><br>
//                                (millis: last-modified time of the apk file set by setApkFile, else 0)
//   /files/ChessExpress.apk      that apk file's bytes, or a few bytes when none is set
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
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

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
    static final String APK_FILE_PROPERTY = "standin.web.apkFile";

    private static HttpsServer server;
    private static boolean started;

    private WebStandIn() {}

    /** "on" or "off", answered by getGestionPub.php. */
    public static void setGestionPub(String onOff) {
        System.setProperty(GESTION_PUB_PROPERTY, onOff);
    }

    public static String getGestionPub() {
        return System.getProperty(GESTION_PUB_PROPERTY, "off");
    }

    /** The apk whose date infosFichierTraces.php tells and files/ChessExpress.apk serves; null for none. */
    public static void setApkFile(File apk) {
        if (apk == null) {
            System.clearProperty(APK_FILE_PROPERTY);
        } else {
            System.setProperty(APK_FILE_PROPERTY, apk.getAbsolutePath());
        }
    }

    public static File getApkFile() {
        String path = System.getProperty(APK_FILE_PROPERTY);
        return path == null ? null : new File(path);
    }

    /** Last-modified time of the apk file in milliseconds, 0 when there is none. */
    public static long getApkDate() {
        File apk = getApkFile();
        return apk != null && apk.isFile() ? apk.lastModified() : 0L;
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
            server = s;
            started = true;
            System.out.println("[WebStandIn] https on " + URL + " (keystore " + keystore() + ")");
        } catch (Exception e) {
            throw new IllegalStateException("WebStandIn cannot start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        started = false;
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
                text(exchange, 200, "file=" + (file.isEmpty() ? APK_NAME : file) + ";date=" + getApkDate() + "<br>");
            } else if (path.endsWith("/files/" + APK_NAME)) {
                File apk = getApkFile();
                byte[] body = apk != null && apk.isFile()
                        ? Files.readAllBytes(apk.toPath())
                        : "PK stand-in apk\n".getBytes(StandardCharsets.ISO_8859_1);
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

    /**
     * Makes this JVM trust the stand-in's certificate (besides the usual authorities) for
     * HttpsURLConnection and the default SSLContext, so that Url's https calls reach the stand-in.
     * Call it after start() (which makes the keystore when it is missing). The JVM can trust it
     * instead through -Djavax.net.ssl.trustStore on a trust store holding the exported certificate.
     */
    public static synchronized void trustInThisJvm() {
        try {
            File file = keystore();
            if (!file.isFile()) {
                makeKeystore(file);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("standin", ks.getCertificate("standin"));
            X509TrustManager standin = trustManager(trusted);
            X509TrustManager usual = trustManager(null);
            X509TrustManager both = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    usual.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        standin.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        usual.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    X509Certificate[] a = standin.getAcceptedIssuers();
                    X509Certificate[] b = usual.getAcceptedIssuers();
                    X509Certificate[] all = Arrays.copyOf(a, a.length + b.length);
                    System.arraycopy(b, 0, all, a.length, b.length);
                    return all;
                }
            };
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] {both}, null);
            SSLContext.setDefault(ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("cannot trust the stand-in certificate: " + e, e);
        }
    }

    private static X509TrustManager trustManager(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }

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
