// Stand-in for the app's backend: an HTTP server on 127.0.0.1 that answers every path the app calls
// (see Api), decrypting the app's "chloe" requests. Started in-process by tests (start(0)) or standalone
// with main (port 8790 or args[0]; HTTPS 8791 or args[1]). Data files are read from stubs/server/data/ under the
// working directory. startHttps adds the HTTPS listener of the citation portal and the hotspot partner API (same
// paths), with the self-signed key store data/standin_tls.p12 (CN and SAN 127.0.0.1); clients trust it through
// trustStandIn().
package com.veldavik.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class BackendServer {
    public static final int DEFAULT_PORT = 8790;
    public static final int DEFAULT_HTTPS_PORT = 8791;
    static final File DATA_DIR = new File("stubs/server/data");
    /** The HTTPS key store (PKCS12, password "standin"), also the trust store of its clients. */
    public static final File TLS_KEY_STORE = new File(DATA_DIR, "standin_tls.p12");
    private static final String TLS_PASSWORD = "standin";

    private final State state;
    private final RequestCipher cipher;
    private final Map<String, Function<Request, Object>> paths = new HashMap<>();
    private final HttpServer http;
    private HttpsServer https;
    private final ParkingApi parking;
    private final TransitApi transit;
    private final HotspotApi hotspot;
    private final CitationPortal citations;

    private BackendServer(int port) throws IOException {
        state = new State(DATA_DIR);
        cipher = new RequestCipher(new File(DATA_DIR, "server_private_key.txt"));
        new Api(state).register(paths);
        ZoneApi zones = new ZoneApi(state, DATA_DIR);
        Payments payments = new Payments(state, zones.validationCodes);
        parking = new ParkingApi(state, zones, payments);
        transit = new TransitApi(state, parking, payments, DATA_DIR);
        hotspot = new HotspotApi(state, zones, parking, DATA_DIR);
        citations = new CitationPortal(state, payments, DATA_DIR);
        zones.register(paths);
        parking.register(paths);
        transit.register(paths);
        hotspot.register(paths);
        citations.register(paths);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        parking.baseUrl = "http://127.0.0.1:" + port();
    }

    /** Starts serving on 127.0.0.1:port; 0 picks a free port (see port()). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        log("listening on 127.0.0.1:" + server.port());
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Also serves the same paths over HTTPS on 127.0.0.1:port (0 picks a free port); returns the port. */
    public int startHttps(int port) throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(TLS_KEY_STORE)) {
                keys.load(in, TLS_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, TLS_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (Exception e) {
            throw new IOException("cannot set up HTTPS with " + TLS_KEY_STORE, e);
        }
        https.createContext("/", this::handle);
        https.start();
        log("listening on https://127.0.0.1:" + https.getAddress().getPort());
        return https.getAddress().getPort();
    }

    /**
     * Makes this JVM trust the HTTPS listener: points javax.net.ssl.trustStore at the key store, and makes
     * HttpsURLConnection's default socket factory one of the JDK's TLS that trusts it, so a default trust made earlier
     * in the JVM does not matter. Under Robolectric the test runs with @ConscryptMode(OFF) (Conscrypt trusts no key store).
     */
    public static void trustStandIn() {
        System.setProperty("javax.net.ssl.trustStore", TLS_KEY_STORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try (FileInputStream in = new FileInputStream(TLS_KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, TLS_PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trust.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("cannot trust " + TLS_KEY_STORE, e);
        }
    }

    public void stop() {
        http.stop(0);
        if (https != null)
            https.stop(0);
    }

    /** The state behind the answers, for tests to read and change. */
    public State state() {
        return state;
    }

    /** Parking sessions, receipts, disputes and push registrations, for tests. */
    public ParkingApi parking() {
        return parking;
    }

    /**
     * Test hook: the parker (with a saved card) parks by plate in the zone (number) for minutes from the server's now,
     * paid by the default card as startparking does; returns the entry id, or 0 when the stand-in refuses it.
     */
    public int park(String parkerId, String zoneNumber, String lpn, int minutes) {
        synchronized (state) {
            Object answer = parking.park(parkerId, zoneNumber, lpn, minutes, "127.0.0.1:" + port());
            Object data = ((Map<?, ?>) answer).get("data");
            return data instanceof Map ? (Integer) ((Map<?, ?>) data).get("entryid") : 0;
        }
    }

    /** Transit tickets and their QR payloads, for tests. */
    public TransitApi transit() {
        return transit;
    }

    /** The hotspot partner's users and reports, for tests. */
    public HotspotApi hotspot() {
        return hotspot;
    }

    /** The citations, for tests. */
    public CitationPortal citations() {
        return citations;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).startHttps(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTPS_PORT);
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Object answer;
        String logged = "";
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            boolean encrypted = params.containsKey("chloe");
            if (encrypted)
                params = decryptParams(params.get("chloe"));
            String host = exchange.getRequestHeaders().getFirst("Host");
            Request request = new Request(params, host != null ? host : "127.0.0.1:" + port());
            logged = (encrypted ? " (encrypted) " : " ") + params.keySet();
            Function<Request, Object> handler = paths.get(path);
            synchronized (state) {
                answer = handler == null ? Api.error(Api.NOT_FOUND, Api.NOT_FOUND, "No such path: " + path)
                        : handler.apply(request);
                // A snapshot: answers may hold the state's own lists, which the next request can change.
                answer = answer instanceof String || answer instanceof byte[] ? answer : Json.parse(Json.write(answer));
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            answer = Api.error(500, 500, "Stand-in failure: " + e);
        }
        boolean html = answer instanceof String, png = answer instanceof byte[];
        log(exchange.getRequestMethod() + " /" + path + logged + " -> "
                + (html ? "html" : png ? "png" : ((Map<?, ?>) answer).get("status")));
        byte[] body = png ? (byte[]) answer : (html ? (String) answer : Json.write(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", png ? "image/png" : (html ? "text/html" : "application/json") + "; charset=UTF-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head)
                out.write(body);
        }
    }

    /** Test hook: the JSON text of an encrypted value the app sent, as the support console reads a chat request's "chloe". */
    public String decrypt(String chloe) throws Exception {
        return cipher.decrypt(chloe);
    }

    /** The decrypted JSON object; a null value counts as not sent, like the app's org.json put. */
    private Map<String, String> decryptParams(String chloe) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) Json.parse(cipher.decrypt(chloe))).entrySet())
            if (e.getValue() != null)
                params.put((String) e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : Json.write(e.getValue()));
        return params;
    }

    /** application/x-www-form-urlencoded; a field without "=" (a null value on the app side) is skipped. */
    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
