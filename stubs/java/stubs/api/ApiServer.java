// Stand-in for the app's API server (which can't be had here): a small HTTP server on a loopback port that answers
// the URLs UrlHelper builds, from in-memory state (Store). Route groups (AccountRoutes, ...) add their endpoints.
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    public interface Handler {
        /** The answer: null for an empty body, a String for HTML, anything else as JSON. */
        Object handle(Call call);
    }

    private static class Route {
        final String method;
        final String[] pattern;
        final boolean keyed;
        final Handler handler;

        Route(String method, String pattern, boolean keyed, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.keyed = keyed;
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != pattern.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                if (pattern[i].startsWith("{")) params.put(pattern[i].substring(1, pattern[i].length() - 1), path[i]);
                else if (!pattern[i].equals(path[i])) return null;
            }
            return params;
        }
    }

    public final Store store = new Store();
    public final Gson gson = new Gson();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    public ApiServer() {
        ConfigRoutes.register(this);
        AccountRoutes.register(this);
        UserRoutes.register(this);
        BookingRoutes.register(this);
        RideRoutes.register(this);
        PaymentRoutes.register(this);
        RiderRoutes.register(this);
    }

    /** Adds an app endpoint: the caller must send an API key and an app version the config still supports. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    /** Adds an endpoint called without the SDK's headers (such as directions). */
    public void openRoute(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public ApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:PORT/", the value for the lantara.api.url property. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            answer = dispatch(exchange);
        } catch (ApiException e) {
            code = e.httpStatus;
            answer = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            answer = error(500, String.valueOf(e));
        }
        byte[] bytes = answer == null ? new byte[0]
                : (answer instanceof String ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String[] segments = path.split("/");
        for (Route route : routes) {
            Map<String, String> params = route.match(exchange.getRequestMethod(), segments);
            if (params == null) continue;
            Call call = new Call(store, exchange.getRequestMethod(), path, params, query(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), read(exchange.getRequestBody()));
            synchronized (store) {
                if (route.keyed) checkClient(call);
                return route.handler.handle(call);
            }
        }
        throw ApiException.notFound(exchange.getRequestMethod() + " /" + path);
    }

    private void checkClient(Call call) {
        String key = call.header("X-Api-Key");
        if (key == null || key.trim().isEmpty()) throw new ApiException(401, ApiException.BAD_API_KEY, "Invalid API key.");
        String version = call.header("X-App-Version");
        if (version != null && !version.isEmpty() && compareVersions(version, store.config.get("minAppVersion").getAsString()) < 0) {
            throw ApiException.badRequest(ApiException.OUTDATED_APP, "This version of the app is no longer supported.");
        }
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"). */
    public static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static JsonObject error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("error", message);
        return error;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
