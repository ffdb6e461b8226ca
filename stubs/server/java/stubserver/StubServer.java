/*
 * Stand-in for the app's backend, for tests and the start on this machine. Plain Java on the JDK's
 * HTTP server, listening on 127.0.0.1; its state is seeded from the JSON files in stubs/server/seed
 * and kept in memory. Each area of the app registers its endpoints in its own *Api class below.
 * Paths are the hosts' prefixes (/api/v1/, /api/v2/, /api/v3/, /custom/) plus the app's paths.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** Where the seed files and served documents lie, relative to the project root. */
    public static final File HOME = new File(System.getProperty("stub.home", "stubs/server"));

    public interface Handler {
        void handle(Call call) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<Route>();
    private final Map<String, JsonObject> seeds = new HashMap<String, JsonObject>();
    private final Map<String, JsonObject> tokens = new HashMap<String, JsonObject>();
    private HttpServer http;

    public StubServer() {
        CoreApi.register(this);
        MediaApi.register(this);
        ExamApi.register(this);
        HistoryApi.register(this);
        TaskApi.register(this);
        NewsApi.register(this);
        ZhiliaoApi.register(this);
        SettingsApi.register(this);
    }

    /** Starts on the given port (0: a free one) and returns the base URL the app's hosts take. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        http.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, pathRegex, handler));
    }

    /** The seed of an area, read once from seed/&lt;area&gt;.json and then kept and changed in memory. */
    public synchronized JsonObject data(String area) {
        JsonObject seed = seeds.get(area);
        if (seed == null) {
            try {
                String text = new String(Files.readAllBytes(new File(HOME, "seed/" + area + ".json").toPath()), StandardCharsets.UTF_8);
                seed = JsonParser.parseString(text).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("no seed for " + area, e);
            }
            seeds.put(area, seed);
        }
        return seed;
    }

    /** The seeded account with this name and domain, or null. */
    public JsonObject account(String name, String domain) {
        for (JsonElement e : data("core").getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("account").getAsString().equals(name) && (domain == null || a.get("domain").getAsString().equals(domain))) {
                return a;
            }
        }
        return null;
    }

    /** Signs the account in: a new token that the Authorization header then carries. */
    public synchronized String issueToken(JsonObject account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    synchronized JsonObject userOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Call call = new Call(this, exchange);
        try {
            for (Route r : routes) {
                Matcher m = r.path.matcher(call.path);
                if (r.method.equals(call.method) && m.matches()) {
                    call.match = m;
                    try {
                        r.handler.handle(call);
                    } catch (Pass p) {
                        continue;
                    }
                    return;
                }
            }
            call.error(404, "no such endpoint: " + call.method + " " + call.path);
        } catch (Unauthorized u) {
            call.error(401, "token invalid");
        } catch (RuntimeException e) {
            e.printStackTrace();
            call.error(500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    static class Unauthorized extends RuntimeException {
    }

    /** Thrown by call.pass(): the request goes on to the next route on the same path. */
    static class Pass extends RuntimeException {
    }

    /** One request and its answer. */
    public static class Call {
        private final StubServer server;
        private final HttpExchange exchange;
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<String, String>();
        public Matcher match;
        private byte[] body;

        Call(StubServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            String q = exchange.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
        }

        /** Leaves the request to the next route that matches (e.g. another area's query values). */
        public void pass() {
            throw new Pass();
        }

        public String group(int i) {
            return match.group(i);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public byte[] bodyBytes() throws IOException {
            if (body == null) {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                body = out.toByteArray();
            }
            return body;
        }

        /** The JSON body, or an empty object when there is none. */
        public JsonObject json() throws IOException {
            JsonElement e = jsonBody();
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        public JsonElement jsonBody() throws IOException {
            String text = new String(bodyBytes(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? null : JsonParser.parseString(text);
        }

        /** The signed-in account; a request without a valid token is answered 401. */
        public JsonObject user() {
            String auth = header("Authorization");
            String token = auth != null && auth.startsWith("Token ") ? auth.substring(6) : null;
            JsonObject user = server.userOf(token);
            if (user == null) {
                throw new Unauthorized();
            }
            return user;
        }

        public int intQuery(String name, int def) {
            String v = query.get(name);
            try {
                return v == null || v.isEmpty() ? def : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** One page of the rows ("offset", "count": 10 by default) with the absolute URL of the next page, or null. */
        public JsonObject page(Iterable<? extends JsonElement> rows) throws IOException {
            JsonArray all = new JsonArray();
            for (JsonElement row : rows) {
                all.add(row);
            }
            int offset = intQuery("offset", 0);
            int count = intQuery("count", 10);
            JsonObject o = StubServer.page(all, offset, count);
            if (o.get("next").getAsBoolean()) {
                StringBuilder next = new StringBuilder(server.baseUrl() + path.substring(1) + "?");
                for (Map.Entry<String, String> q : query.entrySet()) {
                    if (!q.getKey().equals("offset")) {
                        next.append(q.getKey()).append('=').append(URLEncoder.encode(q.getValue(), "UTF-8")).append('&');
                    }
                }
                o.addProperty("next", next + "offset=" + (offset + count));
            } else {
                o.add("next", JsonNull.INSTANCE);
            }
            return o;
        }

        public void send(int status, JsonElement json) throws IOException {
            send(status, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        public void ok(JsonElement json) throws IOException {
            send(200, json);
        }

        public void error(int status, String message) throws IOException {
            JsonObject o = new JsonObject();
            o.addProperty("detail", message);
            send(status, o);
        }

        public void send(int status, String type, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        }
    }

    /** A page of a list: "count" (all), "next" (whether more follow) and "results". */
    public static JsonObject page(JsonArray all, int offset, int count) {
        JsonArray results = new JsonArray();
        for (int i = Math.max(offset, 0); i < all.size() && results.size() < count; i++) {
            results.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", all.size());
        o.addProperty("next", offset + results.size() < all.size());
        o.add("results", results);
        return o;
    }

    /** Sorts the rows by the text of the key, the latest first (e.g. "2026-12-14" before "2026-12-13"). */
    public static void newestFirst(List<JsonObject> rows, final String key) {
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get(key).getAsString().compareTo(a.get(key).getAsString());
            }
        });
    }

    /** Runs the server alone: java stubserver.StubServer [port]. */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        String url = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        JsonObject a = server.data("core").getAsJsonArray("accounts").get(0).getAsJsonObject();
        System.out.println("stub server at " + url + " ; account " + a.get("account").getAsString()
                + " domain " + a.get("domain").getAsString() + " password " + a.get("password").getAsString());
    }
}
