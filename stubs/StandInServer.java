/*
 * Stand-in for the app's server, LicenseManager.server() = https://licensing.example, which can't
 * be had here. It is not that server and grants nothing: it listens on this machine only
 * (127.0.0.1), serves the data files in stubs/data, keeps what the app posts in stubs/inbox, and
 * refuses every licence request (check, activate, trial) with a 403 {"code","message"}. It signs
 * nothing and holds no lease key, so no run through it is ever licensed.
 *
 * A run points the app at it from outside the code: -Djdk.net.hosts.file=stubs/hosts maps
 * licensing.example to 127.0.0.1, and -Djavax.net.ssl.trustStore=stubs/licensing.p12 with
 * -Djavax.net.ssl.trustStorePassword=changeit trusts its self-signed certificate, made by
 *   keytool -genkeypair -keystore stubs/licensing.p12 -storetype PKCS12 -storepass changeit
 *     -alias licensing -keyalg RSA -keysize 2048 -validity 10000
 *     -dname CN=licensing.example -ext SAN=dns:licensing.example
 *
 * Start it from the project folder: java stubs/StandInServer.java [port], port 443 by default.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final Path DIR = Paths.get("stubs");
    private static final char[] PASSWORD = "changeit".toCharArray();
    // What the app GETs, and the data file that answers it.
    private static final Map<String, String> FILES = Map.of(
            "/download/centers.json", "centers.json",
            "/download/price.json", "price.json",
            "/download/suppliers.json", "suppliers.json",
            "/legacy/app-config", "app-config.json");
    private static final String REFUSAL = "{\"code\":\"stand_in\",\"message\":\"هذا خادم بديل يعمل على"
            + " هذا الجهاز فقط للتجربة، ولا يفعّل اشتراكاً ولا تجربة مجانية.\"}";
    private static HttpsServer running;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port);
        System.out.println("Stand-in for https://licensing.example on 127.0.0.1:" + port);
    }

    /** Starts the stand-in on the loopback address; while one runs, another call does nothing. */
    public static synchronized void start(int port) throws Exception {
        if (running != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(DIR.resolve("licensing.p12"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.start();
        running = server;
    }

    public static synchronized void stop() {
        if (running != null) running.stop(0);
        running = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (!post && FILES.containsKey(path)) {
                reply(exchange, 200, Files.readAllBytes(DIR.resolve("data").resolve(FILES.get(path))));
            } else if (post && path.matches("/v1/(check|activate|trial)")) {
                reply(exchange, 403, REFUSAL.getBytes(StandardCharsets.UTF_8));
            } else if (post && path.equals("/v1/feedback")) {
                keep("feedback", body);
                reply(exchange, 201, message("وصلت رسالتك، شكراً لك."));
            } else if (post && path.equals("/v1/request")) {
                keep("request", body);
                reply(exchange, 200, message("وصل طلبك إلى المورد، وسيتواصل معك قريباً."));
            } else {
                reply(exchange, 404, message("لا يوجد شيء على هذا العنوان."));
            }
        } finally {
            exchange.close();
        }
    }

    /** Keeps a posted body as stubs/inbox/KIND-….json. */
    private static void keep(String kind, byte[] body) throws IOException {
        Path inbox = Files.createDirectories(DIR.resolve("inbox"));
        Files.write(Files.createTempFile(inbox, kind + "-", ".json"), body);
    }

    private static byte[] message(String text) {
        return ("{\"message\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
