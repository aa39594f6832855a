/*
 * Stand-in for the app's backend (the real one can't be had here): an in-memory HTTP server on
 * 127.0.0.1 (port from the first argument, default 8787, the manifest's BASE_URL).
 * Start: java -cp target/classes backend.BackendServer [port]   (after mvn -B test)
 *
 * Endpoints (JSON bodies; "auth" = needs "Authorization: Bearer <token>" with a token issued
 * here, else 401):
 *   GET  /api/up                    -> {"status":"ok"}
 *   POST /api/users/register        body {device_id, country, language, referrer}
 *                                   -> {"token": "...", "billing_mode": "sdk"|"native",
 *                                       "build_package_enabled": bool, "build_package_url": "..."}
 *   POST /api/users/referrer        auth, body {referrer}            -> {"received": n}
 *   POST /api/events                auth, body {sent_at, events}     -> {"received": n}
 *   POST /api/purchases/events      auth, body: one purchase event   -> {"received": n}
 *                                   (n: the device's requests to that path so far, this one included)
 *   GET  /build/package.zip         the offline build: a zip holding index.html
 *   GET  /app/index.html            the web app page (defines window.handleBasResponse)
 * Each request is logged to stdout and kept in {@link #received}.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendServer {
    public static final int DEFAULT_PORT = 8787;

    static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>ZaldeNo</title></head>"
            + "<body><div id=\"out\"></div><script>window.handleBasResponse = function (msg) {"
            + " document.getElementById('out').textContent = JSON.stringify(msg); };</script></body></html>";

    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;
        public final int status;

        Received(String method, String path, Map<String, List<String>> headers, String body, int status) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.status = status;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            }
            return null;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    /** Issued bearer tokens, with the registration body each was issued for. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** The remote settings registration hands out. */
    public volatile String billingMode = "sdk";
    public volatile boolean buildPackageEnabled = false;

    private static final Set<String> AUTHENTICATED =
            Set.of("/api/users/referrer", "/api/events", "/api/purchases/events");
    private final HttpServer server;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        System.out.println("[backend] listening on http://127.0.0.1:" + port);
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** Issues a new bearer token for a device's registration body. */
    private String issueToken(String registration) {
        String token = UUID.randomUUID().toString();
        devices.put(token, registration);
        return token;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean authorized = auth != null && auth.startsWith("Bearer ") && devices.containsKey(auth.substring(7));
        String type = "application/json";
        byte[] out;
        int status = 200;
        if (AUTHENTICATED.contains(path) && !authorized) {
            status = 401;
            out = json("{\"error\":\"unauthorized\"}");
        } else if (method.equals("GET") && path.equals("/api/up")) {
            out = json("{\"status\":\"ok\"}");
        } else if (method.equals("POST") && path.equals("/api/users/register")) {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/build/package.zip";
            out = json("{\"token\":\"" + issueToken(body) + "\",\"billing_mode\":\"" + billingMode
                    + "\",\"build_package_enabled\":" + buildPackageEnabled + ",\"build_package_url\":\"" + url + "\"}");
        } else if (method.equals("POST") && AUTHENTICATED.contains(path)) {
            // Kept in received; the answer counts what this device has sent here so far.
            long count = 1 + received.stream().filter(r -> r.path.equals(path) && auth.equals(r.header("Authorization"))).count();
            out = json("{\"received\":" + count + "}");
        } else if (method.equals("GET") && path.equals("/build/package.zip")) {
            type = "application/zip";
            out = buildPackage();
        } else if (method.equals("GET") && path.equals("/app/index.html")) {
            type = "text/html; charset=utf-8";
            out = PAGE.getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            out = json("{\"error\":\"not found\"}");
        }
        received.add(new Received(method, path, Map.copyOf(ex.getRequestHeaders()), body, status));
        System.out.println("[backend] " + method + " " + path + " -> " + status + (body.isEmpty() ? "" : " " + body));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] buildPackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(PAGE.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }
}
