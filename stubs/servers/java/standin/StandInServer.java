// Stand-in for the remote services the app calls: its own service (api.provider.example) and ad
// service (api.adservice.example), Google's Maps web services (maps.googleapis.com), the Overpass
// API (overpass-api.de) and the Algolia Places search (places-dsn.algolia.net). One HTTPS listener
// on 127.0.0.1:443 routes by the Host header; -Djdk.net.hosts.file=stubs/servers/hosts points those
// names at it and -Djavax.net.ssl.trustStore=stubs/servers/truststore.p12 trusts its certificate.
//
// The certificate and stores were made with:
//   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 \
//     -dname "CN=HungryNow stand-in servers" -keystore server.p12 -storetype PKCS12 -storepass standin \
//     -ext "SAN=dns:api.provider.example,dns:api.adservice.example,dns:maps.googleapis.com,dns:overpass-api.de,dns:places-dsn.algolia.net,ip:127.0.0.1"
//   keytool -exportcert -alias standin -keystore server.p12 -storepass standin -rfc -file standin.pem
//   keytool -importcert -noprompt -alias standin -file standin.pem -keystore truststore.p12 \
//     -storetype PKCS12 -storepass standin
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Public API for tests and the start command. Everything a test reads or sets lives in JDK-typed
 * objects kept in System.getProperties(), so a second start() from another class loader (as
 * Robolectric may make) finds the running listener and the same records.
 */
public final class StandInServer {
    public static final String PROVIDER = "api.provider.example";
    public static final String ADSERVICE = "api.adservice.example";
    public static final String GOOGLE = "maps.googleapis.com";
    public static final String OVERPASS = "overpass-api.de";
    public static final String ALGOLIA = "places-dsn.algolia.net";

    static final String PASSWORD = "standin";
    private static final String STATE = "standin.state";
    /** Answers a request with no bytes and closes the connection, as an unreachable host would. */
    private static final int CLOSE = -1;

    private StandInServer() {
    }

    // ---- public API ----

    /** Starts the listener once per JVM; later calls, from any class loader, do nothing. */
    public static void start() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Map<String, Object> state = state();
            if (state.containsKey("listener")) {
                return;
            }
            try {
                Data data = new Data(Data.defaultDir());
                ServerSocket socket = open();
                state.put("listener", socket);
                Thread thread = new Thread(() -> serve(socket, data), "standin-listener");
                thread.setDaemon(true);
                thread.start();
            } catch (Exception e) {
                throw new IllegalStateException("Stand-in servers could not start", e);
            }
        }
    }

    /** Starts the servers, logs each request and keeps running. */
    public static void main(String[] args) throws InterruptedException {
        state().put("verbose", Boolean.TRUE);
        start();
        System.out.println("Stand-in servers listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Forgets everything received and clears every failure switch and setting. */
    public static void reset() {
        for (String key : new String[] {"reports", "photos", "feedback", "sessions", "sessionHeaders",
                "requests", "failures", "delays", "pageTokens", "googlePageSize", "searchWebPage"}) {
            state().remove(key);
        }
    }

    /**
     * Makes requests to a host, a host and path, or the own service's Service.ashx request type
     * answer with this HTTP status, e.g. failWith("api.provider.example/Service.ashx", 500),
     * failWith("api.provider.example/Service.ashx#2", 500) or failWith("overpass-api.de", 503);
     * "maps.googleapis.com/maps/api/geocode/json#device" names the phone's geocoder (GeocoderStandIn).
     * Where several switches name a request, the most specific one holds.
     */
    public static void failWith(String target, int status) {
        failures().put(target, status);
    }

    /** Makes the listener close connections for the target (as in failWith) without answering. */
    public static void unreachable(String target) {
        failures().put(target, CLOSE);
    }

    /** Makes the listener answer requests for the target (as in failWith) only after this many ms. */
    public static void delay(String target, int millis) {
        delays().put(target, millis);
    }

    public static void clearFailures() {
        failures().clear();
    }

    /** Google nearby search results per page (20 unless set). */
    public static void setGooglePageSize(int size) {
        state().put("googlePageSize", size);
    }

    /** Makes the own service answer place searches with a web page instead of places. */
    public static void setSearchWebPage(boolean on) {
        state().put("searchWebPage", on);
    }

    /** Bodies of the pin reports received (request 102), as JSON strings, oldest first. */
    public static List<String> pinReports() {
        List<String> result = new ArrayList<>();
        for (Object o : copy("reports")) {
            result.add(((String[]) o)[1]);
        }
        return result;
    }

    /** Photos received (request 103) by the pin id they were sent for. */
    @SuppressWarnings("unchecked")
    public static Map<String, byte[]> photos() {
        Map<String, byte[]> photos = (Map<String, byte[]>) state().get("photos");
        return photos == null ? Collections.emptyMap() : new LinkedHashMap<>(photos);
    }

    /** Bodies of the feedback requests received (request 101), as JSON strings. */
    public static List<String> feedback() {
        return strings(copy("feedback"));
    }

    /** Every session uploaded (request 100), one JSON object string per session. */
    public static List<String> sessions() {
        return strings(copy("sessions"));
    }

    /**
     * One JSON object string per session upload with what its header said: session, version,
     * needSmall, needBig, language, country.
     */
    public static List<String> sessionUploads() {
        return strings(copy("sessionHeaders"));
    }

    /** The ad log entries of uploaded sessions whose interaction is a click, as JSON strings. */
    public static List<String> adClickLogs() {
        List<String> clicks = new ArrayList<>();
        for (String session : sessions()) {
            try {
                List<Object> logs = Json.list(Json.parse(session), "ad_logs");
                for (Object log : logs != null ? logs : List.of()) {
                    if (Json.num(log, "t", 0) == 2) {
                        clicks.add(Json.write(log));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return clicks;
    }

    /**
     * Every request received, oldest first, as "METHOD host/path?query"; own and ad service
     * requests end in " #type" (the first short of p).
     */
    public static List<String> requests() {
        return strings(copy("requests"));
    }

    /** How many Service.ashx requests of this type (1 config, 2 search, 100 session, ...) arrived. */
    public static int serviceRequests(int type) {
        int count = 0;
        for (String r : requests()) {
            if (r.endsWith(" #" + type)) {
                count++;
            }
        }
        return count;
    }

    // ---- shared state ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> state() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object state = properties.get(STATE);
            if (state == null) {
                state = new ConcurrentHashMap<String, Object>();
                properties.put(STATE, state);
            }
            return (Map<String, Object>) state;
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(String name) {
        return (List<Object>) state().computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> sharedMap(String name) {
        return (Map<String, Object>) state().computeIfAbsent(name, k -> new ConcurrentHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> failures() {
        return (Map<String, Integer>) state().computeIfAbsent("failures", k -> new ConcurrentHashMap<String, Integer>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> delays() {
        return (Map<String, Integer>) state().computeIfAbsent("delays", k -> new ConcurrentHashMap<String, Integer>());
    }

    private static List<Object> copy(String name) {
        List<Object> list = list(name);
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static List<String> strings(List<Object> list) {
        List<String> result = new ArrayList<>();
        for (Object o : list) {
            result.add((String) o);
        }
        return result;
    }

    static int setting(String name, int fallback) {
        Object value = state().get(name);
        return value instanceof Integer ? (Integer) value : fallback;
    }

    static boolean flag(String name) {
        return Boolean.TRUE.equals(state().get(name));
    }

    // ---- HTTP over TLS ----

    /** One parsed request. Header names are lower-cased; params hold the decoded query. */
    static final class Request {
        String method;
        String host;
        String target;
        String path;
        String query = "";
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        byte[] body = new byte[0];
        byte[] header;    // the decoded p of Service.ashx
        String type = ""; // " #<type>" for Service.ashx

        String param(String name) {
            return params.get(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        boolean acceptsGzip() {
            String value = headers.get("accept-encoding");
            return value != null && value.toLowerCase(Locale.US).contains("gzip");
        }
    }

    /** One response. Header names are written exactly as given. */
    static final class Response {
        int status = 200;
        String contentType;
        byte[] body = new byte[0];
        boolean gzip;
        final List<String[]> headers = new ArrayList<>();

        static Response json(Object tree) {
            Response r = new Response();
            r.contentType = "application/json; charset=UTF-8";
            r.body = Json.write(tree).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response status(int status) {
            Response r = new Response();
            r.status = status;
            r.contentType = "text/plain; charset=UTF-8";
            r.body = (status + " " + reason(status)).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        Response header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }
    }

    private static ServerSocket open() throws Exception {
        Path dir = Paths.get(System.getProperty("standin.dir", "stubs/servers"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(
                Integer.getInteger("standin.port", 443), 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
    }

    private static void serve(ServerSocket listener, Data data) {
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-connection");
            t.setDaemon(true);
            return t;
        });
        ProviderService provider = new ProviderService(data);
        GoogleMaps google = new GoogleMaps(data);
        Overpass overpass = new Overpass(data);
        AlgoliaPlaces algolia = new AlgoliaPlaces(data);
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                pool.execute(() -> handle(socket, provider, google, overpass, algolia));
            } catch (IOException e) {
                if (listener.isClosed()) {
                    return;
                }
            }
        }
    }

    private static void handle(Socket socket, ProviderService provider, GoogleMaps google, Overpass overpass,
                               AlgoliaPlaces algolia) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            Request request = read(new BufferedInputStream(s.getInputStream()));
            if (request == null) {
                return;
            }
            boolean own = request.host.equals(PROVIDER) || request.host.equals(ADSERVICE);
            if (own) {
                provider.readType(request);
            }
            String client = "device".equals(request.headers.get("x-standin-client")) ? "#device" : "";
            String id = request.host + request.path + request.type.replace(" ", "") + client;
            Integer failure = switchFor(failures(), id);
            Integer delay = switchFor(delays(), id);
            if (delay != null) {
                Thread.sleep(delay);
            }
            Response response = null;
            if (failure == null) {
                try {
                    if (own) {
                        response = provider.answer(request);
                    } else if (request.host.equals(GOOGLE)) {
                        response = google.answer(request);
                    } else if (request.host.equals(OVERPASS)) {
                        response = overpass.answer(request);
                    } else if (request.host.equals(ALGOLIA)) {
                        response = algolia.answer(request);
                    } else {
                        response = Response.status(404);
                    }
                } catch (Exception e) {
                    if (flag("verbose")) {
                        e.printStackTrace();
                    }
                    response = Response.status(400);
                }
            } else if (failure != CLOSE) {
                response = Response.status(failure);
            }
            list("requests").add(request.method + " " + request.host
                    + (request.type.isEmpty() ? request.target : request.path + request.type));
            if (flag("verbose")) {
                System.out.println(request.method + " " + request.host + request.target + " -> "
                        + (response != null ? response.status : "closed"));
            }
            if (response != null) {
                write(s.getOutputStream(), request, response);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or the listener stopped during a delay
        }
    }

    /** The failure or delay set for this request: the longest switch naming its host, path or type. */
    private static Integer switchFor(Map<String, Integer> switches, String id) {
        Integer result = null;
        int best = -1;
        for (Map.Entry<String, Integer> e : switches.entrySet()) {
            String key = e.getKey();
            boolean matches = id.equals(key) || (id.startsWith(key) && "/#".indexOf(id.charAt(key.length())) >= 0);
            if (matches && key.length() > best) {
                best = key.length();
                result = e.getValue();
            }
        }
        return result;
    }

    private static Request read(InputStream in) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 3) {
            return null;
        }
        Request request = new Request();
        request.method = parts[0];
        request.target = parts[1];
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String host = request.headers.getOrDefault("host", "");
        request.host = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
        int q = request.target.indexOf('?');
        request.path = q >= 0 ? request.target.substring(0, q) : request.target;
        if (q >= 0) {
            request.query = request.target.substring(q + 1);
            parseQuery(request.query, request.params);
        }
        String length = request.headers.get("content-length");
        if (length != null) {
            // Only a body with a Content-Length is read. A request that sends its body chunked
            // keeps the empty body here, unlike an HTTP/1.1 server, which must accept chunked
            // transfer coding.
            request.body = in.readNBytes(Integer.parseInt(length.trim()));
        }
        return request;
    }

    static void parseQuery(String query, Map<String, String> params) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Request request, Response response) throws IOException {
        byte[] body = response.body;
        boolean gzip = response.gzip && request.acceptsGzip() && body.length > 0;
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
                z.write(body);
            }
            body = zipped.toByteArray();
        }
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
        if (response.contentType != null) {
            head.append("Content-Type: ").append(response.contentType).append("\r\n");
        }
        if (gzip) {
            head.append("Content-Encoding: gzip\r\n");
        }
        for (String[] h : response.headers) {
            head.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
        // Every answer closes the connection, and handle reads only one request per socket.
        // HTTP/1.1 connections are persistent by default, but here a client must open a new TLS
        // connection for each request.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!"HEAD".equals(request.method)) {
            out.write(body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            // Statuses not listed here get the reason phrase "Status" instead of their standard
            // text. For example, failWith(target, 429) is answered "HTTP/1.1 429 Status", and the
            // plain-text body reads "429 Status".
            default: return "Status";
        }
    }
}
